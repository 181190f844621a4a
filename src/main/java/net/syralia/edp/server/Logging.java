/*
 * Buffers log records sent by the device and switches device logging on and off. Incoming messages
 * are queued under this object's lock and wake one blocked read(), which hands them out oldest
 * first. enable() and disable() record the state locally and send a one-byte opcode to the
 * OutgoingMessageReceiver, which must be set before start() or either of these calls.
 */
package net.syralia.edp.server;

import java.util.LinkedList;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.log.Log;

/**
 * A facility transmitting and receiving Logging messages.
 * 
 */
public class Logging implements IncomingMessageEnd, Facility {

	private static final byte OPCODE_DISABLE = 0;
	private static final byte OPCODE_ENABLE = 1;

	/**
	 * Holds the raw byte arrays of received log messages and is guarded by this object's monitor.
	 */
	private LinkedList list;

	private boolean started;
	private boolean enabled;

	private OutgoingMessageReceiver omr;

	private LoggingListener listener;
	private DeviceIdentifier deviceID;
 
	public Logging() {
		this(null);
	}

	public Logging(OutgoingMessageReceiver omr) {
		this.omr = omr;
		started = false;
		enabled = false;

		list = new LinkedList();
	}

	public void setDeviceID(DeviceIdentifier ident) {
		deviceID = ident;
	}

	public void setLoggingListener(LoggingListener l) {
		listener = l;
	}

	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	public synchronized void receiveIncomingMessage(Message message) {
		Log.log(this, "Received log message.", 2, 516);

		byte[] logmsg = message.getData();
		// The array is queued exactly as getData returns it.
		list.add(logmsg);
		if (listener != null)
			listener.receivedLog();

		// Each call adds one record, so waking a single reader is enough.
		notify();
	}

	public synchronized byte[] read() {
		try {
			while (list.size() < 1) {
				wait();
			}
		} catch (InterruptedException e) {
			Log.log(this, "InterruptedException: " + e.getMessage(), 4, 2564);
			Thread.currentThread().interrupt();
			return null;
		}

		return (byte[]) list.removeFirst();
	}

	public boolean isLogging() {
		return enabled;
	}

	public synchronized void enable() {
		// The flag is set before sending, so isLogging reflects the request rather than any reply
		// from the device.
		enabled = true;
		Message m = new MessageImpl(new byte[] { OPCODE_ENABLE });
		Log.log(this, "Enabling logging.", 2, 516);

		omr.receiveOutgoingMessage(m);
	}

	public synchronized void disable() {
		enabled = false;
		byte[] b = new byte[1];
		b[0] = OPCODE_DISABLE;
		Message m = new MessageImpl(b);
		Log.log(this, "Disabling logging.", 2, 516);

		omr.receiveOutgoingMessage(m);
	}

	public void start() {
		if (started)
			return;
		if (omr == null)
			throw new RuntimeException(
					"The OutgoingMessageReceiver must be set before Discovery can be started.");
		started = true;
		omr.start();
	}

	public void stop() {
	}

	public void apply(ReceiverVisitor v) {
		v.visit(omr);
	}

	public boolean isMPschema() {
		return false;
	}
}
