/*
 * A State step whose execute ignores its message and calls notifySecurityDone on the shared
 * Security. Its process returns true, unlike the states that wait for a message.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class SecurityDone implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public SecurityDone(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.notifySecurityDone();
    }

    public boolean process() {
        return true;
    }

    public String toString() {
        return "SecurityDone";    	
    }
 }
