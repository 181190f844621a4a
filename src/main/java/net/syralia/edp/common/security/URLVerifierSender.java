/*
 * A State step whose execute ignores its message and calls sendURLVerifier on the shared Security.
 * Its process returns true, unlike URLVerifierWaiter and the other waiting states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class URLVerifierSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public URLVerifierSender(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.sendURLVerifier();
    }


    public boolean process() {
        return true;
    }

    public String toString() {
        return "URLVerifierSender";    	
    }
}
