package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class URLWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public URLWaiter(Security security) {
        this.security = security;
    }

    /**
     * The arriving message is handed unchanged to Security.checkURL; nothing here inspects it.
     */
    public void execute(Message message) {
    	security.checkURL(message);
    }

    /**
     * Can't process at this point. We have to wait for the URL message to arrive
     */
    public boolean process() {
        return false;
    }


    public String toString() {
        return "URLWaiter";    	
    }
}
