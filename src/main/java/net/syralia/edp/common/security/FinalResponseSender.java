/*
 * A State step that passes the message it is executed with to Security.sendFinalResponse. Its
 * process returns true, unlike the waiter states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class FinalResponseSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public FinalResponseSender(Security security) {
        this.security = security;
    }

	public void execute(Message message) {
		security.sendFinalResponse(message);
	}

	public boolean process() {
		return true;
	}

	public String toString() {
		return "FinalResponseSender";
	}	
}
