package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class SimpleReceiverFormWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public SimpleReceiverFormWaiter(Security security) {
        this.security = security;
    }

    /**
     * Same checkForm call as the Crypto form waiters. Which form is expected is left to Security.
     */
    public void execute(Message message) {
        security.checkForm(message);
    }

    /**
     * Forced to false because we're just waiting for a form
     */
    public boolean process() {
        return false;
    }

    public String toString() {
        return "SimpleReceiverFormWaiter";    	
    }
}
