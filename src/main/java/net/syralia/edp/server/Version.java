/*
 * Guards the start of a device connection. Until a supported version arrives, each incoming
 * message is read as a version, answered with a one-byte reply and reported to the
 * VersionListener. After that, incoming messages pass unchanged to the next receiver, and outgoing
 * messages pass through at all times. The listener and both receivers must be set before messages
 * flow.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * The protocol version layer. The first message from the device is its 4-byte protocol version:
 * 0x0100, 0x0110 and 0x0120 are accepted with the one-byte reply 0, any other is refused with 1.
 * After that, messages pass through both ways.
 */
public class Version implements MessageBridge {

	private static final int[] SUPPORTED = { 0x0100, 0x0110, 0x0120 };
	private static final int ACCEPTED = 0;
	private static final int REFUSED = 1;

	private IncomingMessageReceiver imr;
	private OutgoingMessageReceiver omr;
	private VersionListener listener;
	private boolean started = false;
	private boolean versionKnown = false;

	public void setVersionListener(VersionListener listener) {
		this.listener = listener;
	}

	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	public void receiveIncomingMessage(Message message) {
		if (versionKnown) {
			imr.receiveIncomingMessage(message);
			return;
		}
		// Only a 4-byte message is read as a version. Any other length gives -1, which matches no
		// supported value, so it is refused.
		int version = message.getLength() == 4 ? ByteUtil.getMultiByte(message.getData(), 0, 4) : -1;
		if (isSupported(version)) {
			// This is set before the reply, so later messages pass through. After a refusal it
			// stays false, and the next message is read as a version again.
			versionKnown = true;
			sendReply(ACCEPTED);
			Log.log(this, "Protocol version 0x" + Integer.toHexString(version) + " accepted.", 1, 8196);
			// The reply 0 is already queued when the listener hears of the accepted version.
			listener.versionDone(version);
		}
		else {
			sendReply(REFUSED);
			Log.log(this, "Protocol version 0x" + Integer.toHexString(version) + " refused.", 2, 8196);
			listener.versionFailure();
		}
	}

	private boolean isSupported(int version) {
		for (int i = 0; i < SUPPORTED.length; i++) {
			if (SUPPORTED[i] == version) {
				return true;
			}
		}
		return false;
	}

	private void sendReply(int reply) {
		byte[] data = new byte[1];
		data[0] = (byte) reply;
		omr.receiveOutgoingMessage(new MessageImpl(data));
	}

	public void receiveOutgoingMessage(Message message) {
		omr.receiveOutgoingMessage(message);
	}

	/**
	 * Starts both receivers only once; later calls do nothing.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		imr.start();
		omr.start();
	}

	public void stop() {
	}

	public void apply(ReceiverVisitor v) {
		v.visit(imr);
		v.visit(omr);
	}

	public String toString() {
		return "Version";
	}
}
