package net.syralia.edp.common.message;

/**
 * The lower end of a link: it receives outgoing messages and hands incoming ones to the layer
 * above.
 */
public interface OutgoingMessageEnd extends OutgoingMessageReceiver {
	public void setIncomingMessageReceiver(IncomingMessageReceiver imr);
	public void stop();
}
