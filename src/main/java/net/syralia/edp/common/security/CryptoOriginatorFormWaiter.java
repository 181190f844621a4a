package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class CryptoOriginatorFormWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public CryptoOriginatorFormWaiter(Security security) {
        this.security = security;
    }

    /**
     * Same checkForm call as the other form waiters. Only the name shown by toString tells them
     * apart.
     */
    public void execute(Message message) {
    	security.checkForm(message);
    }

    /**
     * Can't process at this point. We have to wait for the form to arrive
     */
    public boolean process() {
        return false;
    }

    public String toString() {
        return "CryptoOriginatorFormWaiter";    	
    }
    
}
