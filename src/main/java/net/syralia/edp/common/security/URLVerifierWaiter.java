package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class URLVerifierWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public URLVerifierWaiter(Security security) {
        this.security = security;
    }

    /**
     * The arriving message is handed unchanged to Security.checkURLVerifier; nothing here inspects
     * it.
     */
    public void execute(Message message) {
    	security.checkURLVerifier(message);
    }

    /**
     * Can't process at this point. We have to wait for the URL VERIFIER  message to arrive
     */
    public boolean process() {
        return false;
    }


    public String toString() {
        return "URLVerifierWaiter";    	
    }
}
