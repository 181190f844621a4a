/*
 * A State step whose execute ignores its message and asks the Security it was built with to send
 * originator info. Its process returns true, unlike the waiting states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class OriginatorInfoSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public OriginatorInfoSender(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.sendOriginatorInfo();
    }


    public boolean process() {
        return true;
    }
    
    public String toString() {
        return "OriginatorInfoSender";    	
    }
}
