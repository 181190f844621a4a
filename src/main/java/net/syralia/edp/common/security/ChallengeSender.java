/*
 * A State step whose execute ignores the message and asks the shared Security object to send a
 * challenge. Its process returns true, unlike the waiter states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class ChallengeSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public ChallengeSender(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.sendChallenge();
    }
    
    public boolean process() {
        return true;
    }

    public String toString() {
        return "ChallengeSender";    	
    }	
}
