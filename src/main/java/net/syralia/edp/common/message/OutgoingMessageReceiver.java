package net.syralia.edp.common.message;

/**
 * Receives messages that travel down, from the facilities towards the device.
 */
public interface OutgoingMessageReceiver extends MessageComponent {
	public void receiveOutgoingMessage(Message message);
	public void start();
	public void apply(ReceiverVisitor visitor);
}
