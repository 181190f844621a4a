package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class SimpleOriginatorFormWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public SimpleOriginatorFormWaiter(Security security) {
        this.security = security;
    }

    /**
     * Same checkForm call as the Crypto form waiters. Which form is expected is left to Security.
     */
    public void execute(Message message) {
        security.checkForm(message);
    }

    /**
     * Forced to false at this point because we're just waiting
     * for the form now
     */
    public boolean process() {
        return false;
    }
    
    public String toString() {
        return "SimpleOriginatorFormWaiter";    	
    }    
}
