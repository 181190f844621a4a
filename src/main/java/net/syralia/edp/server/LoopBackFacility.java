package net.syralia.edp.server;

import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;

/**
 * A loopback facility that receives and sends Message objects. Each incoming
 * message will be available either through a message listener or through the
 * synchronous <code>read()</code> method. To write, simply call the
 * <code>write()</code> method as you would for an OutputStream.
 * 
 * 
 */
public class LoopBackFacility extends AbstractIncomingMessageEnd implements
		Facility {

	private FacilityMessageListener messageListener;
	private DeviceIdentifier deviceID;
	private BlockingQueue queue;

	/**
	 * Creates a new Loopback instance with no distant messageWriter.
	 * 
	 */
	public LoopBackFacility() {
		this(null);
	}

	/**
	 * Creates a new Loopback instance with the given distant messageWriter.
	 * 
	 * @param omr
	 *            the <code>OutgoingMessageReceiver</code> to send outgoing
	 *            messages to
	 */
	public LoopBackFacility(OutgoingMessageReceiver omr) {
		super(omr);
		queue = new BlockingQueue();
		// A null listener is replaced by a no-op one, so notifyMessageListener never has to check
		// for null.
		setMessageListener(null);
	}

	/**
	 * Gets the <code>FacilityMessageListener</code> which is notified when a
	 * new message is available.
	 * 
	 * @return the <code>FacilityMessageListener</code> which is notified when a
	 *         new message is available
	 */
	public FacilityMessageListener getMessageListener() {
		return messageListener;
	}

	/**
	 * Sets the DeviceID to associate with the Loopback.
	 * 
	 * @param deviceID
	 *            the new DeviceID to associate with the Loopback
	 */
	public void setDeviceID(DeviceIdentifier deviceID) {
		this.deviceID = deviceID;
	}

	/**
	 * Gets the DeviceID associated with this Loopback.
	 * 
	 * @return the DeviceID associated with this Loopback
	 */
	public DeviceIdentifier getDeviceID() {
		return deviceID;
	}

	/**
	 * Sets a <code>FacilityMessageListener</code> to notify when a new
	 * message is available.
	 * 
	 * @param fml
	 *            a <code>FacilityMessageListener</code> to notify when a new
	 *            message is available; <code>null</code> installs a listener
	 *            that does nothing
	 */
	public void setMessageListener(FacilityMessageListener fml) {
		if (fml != null) {
			this.messageListener = fml;
		} else {
			this.messageListener = new FacilityMessageListener() {
				public void messageReceived(Facility f) {
					// nothing to do
				}
			};
		}

		// Messages queued before a listener was set are announced once to the new listener.
		if (messageAvailable())
			notifyMessageListener();
	}

	private void notifyMessageListener() {
		messageListener.messageReceived(this);
	}

	public synchronized void processIncomingMessage(Message m) {
		// The message is queued before the listener is called, so the listener sees
		// messageAvailable return true.
		queue.put(m);
		notifyMessageListener();
	}

	/**
	 * Tells whether messages are waiting in the blocking queue.
	 * 
	 * @return true if the blocking queue is not empty.
	 */
	public boolean messageAvailable() {
		// This only gives the queue size at the moment of the call. Another reader may take the
		// message first.
		return queue.size() > 0;
	}

	/**
	 * Reads the next message from the incoming message queue and blocks if no
	 * message is yet available.
	 * 
	 */
	public byte[] read() {
		Message data = null;
		while (true) {
			try {
				// Waits with no practical time limit. Interrupts are ignored and the wait starts
				// again, so read only returns once it has a message.
				data = (Message) queue.get(Long.MAX_VALUE);
				break;
			} catch (InterruptedException ie) {
				// ignore
			}
		}
		return data.getData();
	}

	/**
	 * Write data to the OutgoingMessageReceiver.
	 * 
	 * @param payload
	 *            byte array containing data to send as message
	 */
	public synchronized void write(byte[] payload) {
		// The payload is sent exactly as given, with no opcode added.
		sendOutgoingMessage(new MessageImpl(payload));
	}

	public boolean isMPschema() {
		return false;
	}
}
