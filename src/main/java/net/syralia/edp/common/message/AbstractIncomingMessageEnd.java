package net.syralia.edp.common.message;

/**
 * Base of the facilities that only need to handle the messages that reach them: a subclass
 * implements processIncomingMessage and sends with sendOutgoingMessage.
 */
public abstract class AbstractIncomingMessageEnd implements IncomingMessageEnd {

	private OutgoingMessageReceiver omr;
	private boolean started = false;

	public AbstractIncomingMessageEnd() {
		this(null);
	}

	public AbstractIncomingMessageEnd(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	public abstract void processIncomingMessage(Message message);

	public void receiveIncomingMessage(Message message) {
		processIncomingMessage(message);
	}

	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	protected void sendOutgoingMessage(Message message) {
		omr.receiveOutgoingMessage(message);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (omr == null) {
			throw new RuntimeException("The OutgoingMessageReceiver must be set before " + this + " can be started.");
		}
		omr.start();
	}

	public void stop() {
	}

	public void apply(ReceiverVisitor visitor) {
		visitor.visit(omr);
	}
}
