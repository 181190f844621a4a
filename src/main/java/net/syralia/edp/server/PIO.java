package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * A class that represents the PIO facility.
 */
public class PIO implements IncomingMessageEnd, Facility {

  // opcodes for messages to/from server
	private static final byte OPCODE_READ_PIN_REQUEST = 0x00;
	/**
	 * The opcode is always the first byte of a PIO message in either direction.
	 */
	private static final byte OPCODE_READ_PIN_RESPONSE = 0x01;
	private static final byte OPCODE_WRITE_PIN_REQUEST = 0x02;
	private static final byte OPCODE_WRITE_PIN_RESPONSE = 0x03;
	private static final byte OPCODE_PIN_CHANGE_ALERT = 0x04;

	private OutgoingMessageReceiver omr;
	private PIOPinChangeAlertListener pinChangeAlertListener;

	private byte[] responseData;
	private boolean started;

	/**
	 * The identifier of the communications endpoint.
	 */
	private DeviceIdentifier deviceID;

	/**
	 * The default constructor.
	 */
	public PIO() {
		this(null);
	}

	/**
	 * A secondary constructor.
	 * @param omr
	 */
	public PIO(OutgoingMessageReceiver omr) {
		this.omr = omr;
		pinChangeAlertListener = null;
		responseData = null;
		started = false;
	}
	
	/**
	 * Set the identifier of the UnifierMIP communications endpoint.
	 * @param deviceID The identifier of the UnifierMIP communications endpoint.
	 */
	public void setDeviceID(DeviceIdentifier deviceID) {
		 this.deviceID = deviceID;
	}

	/**
	 * Get the identifier of the UnifierMIP communications endpoint.
	 * @return The identifier of the UnifierMIP communications endpoint.
	 */
	public DeviceIdentifier getDeviceID() {
		return deviceID;
	}

	/**
	 * @see net.syralia.edp.common.message.IncomingMessageEnd#satisfied()
	 */
	public boolean satisfied() {
		// the PIO facility is always satisfied
		return true;
	}

	// from IncomingMessageEnd interface
	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}

	// from IncomingMessageEnd interface
	public synchronized void receiveIncomingMessage(Message msg) {
		byte[] data = msg.getData();
		// An empty message has no opcode, so it is logged and dropped.
		if(data.length < 1) {
			Log.log(this, "No opcode in received message.", 4, 1540);
			return;
		}

		byte opcode = data[0];

		switch (opcode) {
		// Both response kinds store the data and wake one thread waiting in readPins or writePins
		// on this object.
		case OPCODE_READ_PIN_RESPONSE :
			Log.log(this, "Received read pin response.", 2, 516);
			responseData = data;
			notify();
			break;
		case OPCODE_WRITE_PIN_RESPONSE :
			Log.log(this, "Received write pin response.", 2, 516);
			responseData = data;
			notify();
			break;
		case OPCODE_PIN_CHANGE_ALERT :
			// Pin change alerts are dropped silently when no listener is set.
			if (pinChangeAlertListener != null) {
				Log.log(this, "Received pin changed alert.", 2, 516);
				pinChangeAlertListener.pinChanged(this);
			}
			break;
		default:
			Log.log(this, "Received unexpected PIO message OPCODE " + opcode, 4, 8708);
		}
	}

	/**
	 * Set the listener that will be notified when the state of a pin
	 * changes on the UnifierMIP.
	 */
	public void setPIOPinChangeAlertListener(PIOPinChangeAlertListener listener) {
		this.pinChangeAlertListener = listener;
	}

	/**
	 * Read pins on the UnifierMIP.
	 * @param pinAssignments array indicating which pins to read.
	 * true corresponds to readable, false corresponds to skipped.
	 * The length of this array must be a multiple of 8.
	 * @return array indicating the values of the pins read. true
	 * corresponds to high, false corresponds to low.
	 */
	public synchronized boolean[] readPins(boolean[] pinAssignments) {
		// An invalid length is logged and returns null without sending anything.
		if (pinAssignments.length % 8 != 0) {
			Log.log(this, "Length of argument array must be a multiple of 8.", 4, 1540);
			return null;
		}

		// The request is one opcode byte followed by the pin selection bitmap.
		byte[] req = new byte[ByteUtil.getBooleanArrayBytesNeeded(pinAssignments) + 1];
		req[0] = OPCODE_READ_PIN_REQUEST;

		// which pins to read
		ByteUtil.setBooleanArray(req, 1, pinAssignments);

		Message msg = new MessageImpl(req);
		omr.receiveOutgoingMessage(msg);

		try {
			// wait releases this object's monitor, which lets receiveIncomingMessage run and call
			// notify when the response arrives.
			wait();
		} catch (InterruptedException e) {
			Log.log(this, "InterruptedException: " + e.getMessage(), 4, 2564);
		}

		byte[] data = responseData;
		// The field is cleared so the next request cannot pick up this response.
		responseData = null;
		// No response yet: the wait was interrupted, or it woke without one.
		if (data == null) return null;

		// The opcode byte is skipped; every remaining byte is pin state.
		int offset = 1;
		int len = data.length - offset;
		boolean[] pinStates = ByteUtil.getBooleanArray(data, offset, len);

		return pinStates;
	}

	/**
	 * Write pins on the UnifierMIP.
	 * @param pinAssignments array indicating which pins to set.
	 * true corresponds to set, false corresponds to skipped.
	 * The length of this array must be a multiple of 8.
	 * @param setValues array indicating the value to which the
	 * given pins should be set. true corresponds to high, false
	 * corresponds to low.
	 */
	public synchronized void writePins(boolean[] pinAssignments, boolean[] setValues) {
		if (pinAssignments.length != setValues.length) {
			Log.log(this, "Argument arrays' lengths must be the same.", 4, 1540);
			return;
		}

		if (pinAssignments.length % 8 != 0) {
			Log.log(this, "Length of argument array must be a multiple of 8.", 4, 1540);
			return;
		}

		int setBits = ByteUtil.getBooleanArrayBytesNeeded(pinAssignments);
		// The layout is the opcode, then the selection bitmap, then the value bitmap, each bitmap
		// setBits bytes long. With setBits 2 the request is 5 bytes: opcode at 0, selection at 1
		// to 2, values at 3 to 4.
		byte[] req = new byte[2*setBits + 1];
		int offset = 0;

		req[offset++] = OPCODE_WRITE_PIN_REQUEST;

		// which pins to set
		ByteUtil.setBooleanArray(req, offset, pinAssignments);
		// The value bitmap starts right after the selection bitmap.
		offset += setBits;

		// status to set pins to
		ByteUtil.setBooleanArray(req, offset, setValues);

		Message msg = new MessageImpl(req);
		omr.receiveOutgoingMessage(msg);

		try {
			wait();
		} catch (InterruptedException e) {
			Log.log(this, "InterruptedException: " + e.getMessage(), 4, 2564);
		}

		// The write response content is discarded; only its arrival is awaited.
		responseData = null;
	}

	/**
	 * @see net.syralia.edp.common.message.IncomingMessageEnd#start()
	 */
	public void start() {
		// Only the first call has any effect.
		if(started) return;
		
		started = true;
		
		if(omr == null) throw new RuntimeException("The OutgoingMessageReceiver must be set before PIO can be started.");
		omr.start();
	}
	
	/**
	 * @see net.syralia.edp.common.message.IncomingMessageEnd#stop()
	 */
	public void stop() {
	}

	/**
	 * @see net.syralia.edp.common.message.IncomingMessageEnd#apply(net.syralia.edp.common.message.ReceiverVisitor)
	 */
	public void apply(ReceiverVisitor v) {
		v.visit(omr);
	}

	public boolean isMPschema() {
		return false;
	}

}
