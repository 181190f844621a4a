package net.syralia.edp.common.message;

/**
 * The upper end of a link: it receives incoming messages and hands outgoing ones to the layer
 * below.
 */
public interface IncomingMessageEnd extends IncomingMessageReceiver {
	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr);
	public void stop();
}
