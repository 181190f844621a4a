/*
 * A State step whose execute ignores its message and asks the Security it was built with to create
 * a session key. Its process returns true, unlike the waiter states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class SessionKeyCreator implements State {
    
    private Security security;
        
    /**
     * @param security
     */
    public SessionKeyCreator(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
    	security.createSessionKey();
    }
    
    public boolean process() {
        return true;
    }

    public String toString() {
        return "SessionKeyCreator";    	
    }
    
}
