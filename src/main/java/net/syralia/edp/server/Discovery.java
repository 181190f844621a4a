/*
 * Frames traffic between facilities and the protocol with a leading opcode byte, and tracks the
 * discovery handshake. Outgoing facility messages get opcode 0 prepended and go to the
 * OutgoingMessageReceiver. Incoming messages are dispatched on their first byte, and opcode 0
 * payloads are stripped and handed to the IncomingMessageReceiver. Device type (4), destination
 * (3) and init-done (5) messages fill a shared DiscoveryInformation and notify the
 * DiscoveryListener. Every non-payload message must carry the same security scheme as the first
 * one, or a violation is sent back, and both receivers must be set before start().
 */
package net.syralia.edp.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.syralia.edp.common.DiscoveryConstants;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.MessageSender;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * A message bridge transmitting and receiving Discovery messages.
 * 
 */
public class Discovery implements MessageBridge, MessageSender {

	private static final DiscoveryConstants DC = new DiscoveryConstants();
	private static final SecurityConstants SC = new SecurityConstants();

	private IncomingMessageReceiver imr;
	private OutgoingMessageReceiver omr;
	private boolean started;

	private DiscoveryListener listener;

	/**
	 * Filled in by the handshake; a null device type means handlePayload rejects payloads.
	 */
	private DiscoveryInformation di;
	/**
	 * Security scheme of the first non-payload message; it stays -1 until one arrives.
	 */
	private int schema;
	/**
	 * Zero until setProtocolVersion is called, and at that value destination messages are ignored.
	 */
	private int _version;

	public Discovery() {
		this(null, null);
	}

	public Discovery(IncomingMessageReceiver imr) {
		this(imr, null);
	}

	public Discovery(OutgoingMessageReceiver omr) {
		this(null, omr);
	}

	public Discovery(IncomingMessageReceiver imr, OutgoingMessageReceiver omr) {
		this.imr = imr;
		this.omr = omr;
		started = false;
		listener = null;
		di = new DiscoveryInformation();
		schema = -1;
	}

	public void setDiscoveryListener(DiscoveryListener l) {
		listener = l;
	}

	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	// Receiving a message from a Facility...
	public void receiveOutgoingMessage(Message message) {
		int len = message.getLength();
		// Lengths above 0xfffe or below zero are logged and dropped without telling the caller;
		// 0xfffe plus the opcode byte gives a 0xffff-byte frame.
		if (len > 0xfffe || len < 0)
			Log.log(this, "Error: length is " + len, 8, 8708);
		else {
			byte[] facmsg = message.getData();
			byte[] msg = new byte[len + 1];
			// opcode 0: payload
			msg[0] = 0;
			// Copies exactly getLength() bytes, so the data array must be at least that long.
			System.arraycopy(facmsg, 0, msg, 1, len);

			MessageImpl m = new MessageImpl(msg);
			m.setAllParameters(message);
			omr.receiveOutgoingMessage(m);
		}
	}

	// Receiving a message from the protocol ...
	public void receiveIncomingMessage(Message message) {
		byte[] msg = message.getData();

		if (msg.length < 0 + 1) {
			Log.log(this, "No discovery opcode in received message.", 4, 8708);
			return;
		}

		byte opcode = msg[0];

		// Payloads skip the scheme check, and a missing "secure" parameter counts as scheme 0.
		if (opcode != 0) {
			Byte sch = (Byte) message.getParameter("secure");
			if (sch == null)
				sch = 0;

			// The first non-payload message fixes the scheme for the rest of the session; for
			// example, if the device type arrives with scheme 2, a later init-done with scheme 0
			// is rejected.
			if (schema == -1)
				schema = sch;

			if (sch != schema) {
				Log.log(this,
						"Incoming Discovery messages have different security schemas.",
						2, 8196);

				// Schema is wrong: send an error
				sendViolation();
				return;
			}
		}

		switch (opcode) {
		case 0: // payload
			handlePayload(msg, message.getAllParameters());
			break;

		case 4: // device type
			handleDeviceType(msg);
			break;

		case 3: // destination
			// A destination is honored only at protocol version 256; otherwise it is dropped
			// silently.
			if (getProtocolVersion() == 256)
				handleDestination(msg);
			break;

		case 5: // initialization done
			handleInitDone(msg);
			break;

		default:
			Log.log(this, "Received unexpected opcode " + opcode, 4, 8708);
		}
	}

	private void handlePayload(byte[] msg, HashMap params) {
		// A payload that arrives before the device type message is an error that propagates out of
		// receiveIncomingMessage.
		if (di.getDeviceType() == null)
			throw new RuntimeException(
					"Received a payload message before discovery was initialized.");

		byte[] payload = new byte[msg.length - 1];
		System.arraycopy(msg, 1, payload, 0, payload.length);

		MessageImpl m = new MessageImpl(payload);
		m.setAllParameters(params);

		imr.receiveIncomingMessage(m);
	}

	private void handleDestination(byte[] msg) {
		// two-byte length after the opcode, followed by the URL text
		if (msg.length < 3) {
			Log.log(this, "Received destination message without length.", 4, 8708);
			return;
		}
		// The length sits in bytes 1-2 and the text starts at byte 3, so in a 10-byte message len
		// may be at most 7.
		int len = ByteUtil.getMultiByte(msg, 1, 2);
		if (len < 0 || len > msg.length - 3) {
			Log.log(this, "Received destination with invalid length " + len, 4, 8708);
			return;
		}
		// The bytes are decoded with the platform default charset.
		String urlString = new String(msg, 3, len);
		try {
			URL url = new URL(urlString);
			di.setDestination(url);
			Log.log(this, "Received destination: " + url, 1, 8260);
		} catch (MalformedURLException e) {
			Log.log(this,
					"Received bad destination: " + urlString + " - " + e.getMessage(),
					4, 8708);
			return;
		}

		// The listener is told only after a well-formed URL has been stored.
		if (listener != null)
			listener.discoveryDestination(di);
	}

	private void handleDeviceType(byte[] msg) {
		Log.log(this, "Received device type.", 1, 8260);
		// two-byte length after the opcode, followed by the device type text
		if (msg.length < 3) {
			Log.log(this, "Received device type message without length.", 4, 8708);
			return;
		}
		int len = ByteUtil.getMultiByte(msg, 1, 2);
		if (len < 0 || len > msg.length - 3) {
			Log.log(this, "Received device type with invalid length " + len, 4, 8708);
			return;
		}
		String deviceType = new String(msg, 3, len);
		// Unlike the destination handler, this notifies no listener; storing the device type only
		// enables payload handling.
		di.setDeviceType(deviceType);
	}

	private void handleInitDone(byte[] msg) {
		// Reports whatever DiscoveryInformation has gathered so far; the message body is not read.
		if (listener != null)
			listener.discoveryDone(di);
	}

	public void sendMsg(int i) {
	}

	public void start() {
		if (started)
			return;
		if (imr == null)
			throw new RuntimeException(
					"The IncomingMessageReceiver must be set before Discovery can be started.");
		if (omr == null)
			throw new RuntimeException(
					"The OutgoingMessageReceiver must be set before Discovery can be started.");
		// The flag is set after the checks, so a call that threw can be made again.
		started = true;

		imr.start();
		omr.start();
	}

	public void stop() {
	}

	public void apply(ReceiverVisitor v) {
		// The incoming side is visited first, then the outgoing one.
		v.visit(imr);
		v.visit(omr);
	}

	public byte getUsedSchema() {
		return (byte) schema;
	}

	private void sendViolation() {
		// A lone zero byte is an empty payload frame; it goes straight to omr, bypassing
		// receiveOutgoingMessage, so no second opcode is added.
		byte[] b = { 0 };
		Message m = new MessageImpl(b);
		m.setParameter("secViolation", new Boolean(true));
		omr.receiveOutgoingMessage(m);

	}

	public byte getSchema() {
		return (byte) schema;
	}

	public void setProtocolVersion(int version) {
		_version = version;
	}

	public int getProtocolVersion() {
		return _version;
	}
}
