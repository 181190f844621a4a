/*
 * A State step whose execute ignores its message and calls notifyDestination on the Security it
 * was built with. Its process returns true, unlike the states that wait for an incoming message.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class DestinationNotifier implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public DestinationNotifier(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
    	security.notifyDestination();
    }
    
    public boolean process() {
        return true;
    }
    
    public String toString() {
        return "DestinationNotifier";    	
    }
}
