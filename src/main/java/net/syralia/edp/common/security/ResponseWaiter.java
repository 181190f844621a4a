/*
 * A State step that passes each executed message to Security.checkResponse. Its process returns
 * false, like the other states that wait for an incoming message.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class ResponseWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public ResponseWaiter(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.checkResponse(message);
    }

	public boolean process() {
		return false;
	}
    
	public String toString() {
		return "ResponseWaiter";
	}
}
