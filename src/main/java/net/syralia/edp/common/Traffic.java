/*
 * Both receivers must be set before start or any message, because start and both receive methods
 * use them without null checks. Counting and forwarding happen in the same call, so the totals
 * include every message passed through.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;

/**
 * The bottom layer above the transport: passes messages both ways and counts their bytes.
 */
public class Traffic implements MessageBridge {

	private IncomingMessageReceiver imr;
	private OutgoingMessageReceiver omr;
	private boolean started = false;
	/**
	 * Each counter grows by getLength of every message and is read under the same lock; being
	 * ints, the sums wrap past Integer.MAX_VALUE.
	 */
	private int bytesIn = 0;
	private int bytesOut = 0;

	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	public void receiveIncomingMessage(Message message) {
		// Only the count is locked; the handoff runs outside the lock, so a slow upper layer does
		// not hold up counting in the other direction.
		synchronized (this) {
			bytesIn += message.getLength();
		}
		imr.receiveIncomingMessage(message);
	}

	public void receiveOutgoingMessage(Message message) {
		synchronized (this) {
			bytesOut += message.getLength();
		}
		omr.receiveOutgoingMessage(message);
	}

	public synchronized int getBytesIn() {
		return bytesIn;
	}

	public synchronized int getBytesOut() {
		return bytesOut;
	}

	/**
	 * Repeated calls return at once; the upper layer is started before the lower one.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		imr.start();
		omr.start();
	}

	/**
	 * Does nothing: neither neighbour is stopped.
	 */
	public void stop() {
	}

	public void apply(ReceiverVisitor v) {
		v.visit(imr);
		v.visit(omr);
	}
}
