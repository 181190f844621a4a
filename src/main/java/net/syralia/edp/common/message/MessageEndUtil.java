package net.syralia.edp.common.message;

/**
 * Joins two layers of the stack.
 */
public class MessageEndUtil {

	/**
	 * The upper layer sends its outgoing messages to the lower one, and the lower layer hands its
	 * incoming messages to the upper one.
	 */
	public static void attach(IncomingMessageEnd upper, OutgoingMessageEnd lower) {
		upper.setOutgoingMessageReceiver(lower);
		lower.setIncomingMessageReceiver(upper);
	}
}
