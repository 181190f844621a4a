package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * One step of the security handshake.
 */
public interface State {
	public void execute(Message message);
	/**
	 * @return true when the step needs no incoming message
	 */
	public boolean process();
}
