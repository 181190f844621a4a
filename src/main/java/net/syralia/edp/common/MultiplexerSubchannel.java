/*
 * Sits between one upper layer and a shared Multiplexer. The upper receiver must be set before
 * messages arrive, because receiveIncomingMessage forwards to it without a null check.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.edp.common.message.ReceiverVisitor;

/**
 * One subchannel of a Multiplexer: outgoing messages get the subchannel's code, incoming ones for
 * the code go to the layer above.
 */
public class MultiplexerSubchannel implements OutgoingMessageEnd, IncomingMessageReceiver {

	private Multiplexer multiplexer;
	/**
	 * Passed with every outgoing message so the Multiplexer can tell subchannels apart; toString
	 * shows it in hex, e.g. code 16 gives "Subchannel 0x10".
	 */
	private int code;
	private IncomingMessageReceiver imr;
	private boolean started = false;

	public MultiplexerSubchannel(Multiplexer multiplexer, int code) {
		this.multiplexer = multiplexer;
		this.code = code;
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	public void receiveOutgoingMessage(Message message) {
		multiplexer.receiveOutgoingMessage(message, code);
	}

	public void receiveIncomingMessage(Message message) {
		imr.receiveIncomingMessage(message);
	}

	/**
	 * Repeated calls return at once; the first starts the upper layer, if set, and then the
	 * multiplexer.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (imr != null) {
			imr.start();
		}
		multiplexer.start();
	}

	/**
	 * Does nothing: neither the multiplexer nor the upper layer is stopped here.
	 */
	public void stop() {
	}

	public void apply(ReceiverVisitor v) {
		v.visit(imr);
	}

	public String toString() {
		return "Subchannel 0x" + Integer.toHexString(code);
	}
}
