/*
 * A State step that hands each executed message to Security.processIncomingMessage. Its process
 * returns false, like the other states that wait for a message.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class PayloadWaiter implements State{
	
	private Security security;

	/**
	 * @param security
	 */
	public PayloadWaiter(Security security) {
		this.security = security;
	}
	
	public void execute(Message message) {
		security.processIncomingMessage(message);
	}

	public boolean process() {
		return false;
	}

	public String toString() {
		return "PayloadWaiter";
	}
}
