package net.syralia.edp.common.message;

/**
 * Receives messages that travel up, from the device towards the facilities.
 */
public interface IncomingMessageReceiver extends MessageComponent {
	public void receiveIncomingMessage(Message message);
	public void start();
	public void apply(ReceiverVisitor visitor);
}
