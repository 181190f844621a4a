package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.rci.RCICompressionCapability;
import net.syralia.edp.common.rci.RCICompressionStrategy;
import net.syralia.edp.common.rci.RCIConstants;
import net.syralia.edp.common.rci.RCIRcvMsg;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * A class that implements the RCI facility.
 */
public class RCIFacility 
implements IncomingMessageEnd, Facility, RCIConstants {

	private OutgoingMessageReceiver omr;

	/** the object that holds the reply data */
	private RCIReply reply;
	
	/** the data of the reply */
	private byte[] responseData;

	/** a listener for messages from the facility */
	private FacilityMessageListener messageListener;

	private boolean started;
	
	/**
	 * The identifier of the communications endpoint.
	 */
	private DeviceIdentifier deviceID;

	/**
	 * The queue holding the completed replies until they are read.
	 */
	private BlockingQueue dataQ = new BlockingQueue();

	/**
	 * Indicator if the data packets of this connection are
	 * each written to the log for debugging
	 */
	private boolean tracing;
	
	/**
	 * The results of the last write are kept here.
	 */
	private byte writeErrorCode;
	
	/** 
	 * the RCI compression strategy and state
	 */
	private RCICompressionStrategy compressionStrategy;
	
	/**
	 * The default constructor.
	 */
	public RCIFacility() {
		this(null);
	}


	/**
	 * A secondary constructor.
	 * @param omr
	 */
	public RCIFacility(OutgoingMessageReceiver omr) {
		PropertiesManager pm = PropertiesManager.getInstance();
		// Tracing is on only when the property is exactly "true", which is case sensitive.
		tracing = "true".equals(pm.getProperty("server.trace.rci"));
		this.omr = omr;
		compressionStrategy = new RCICompressionStrategy();
		// The server capability is built once here: flags 0 and the byte array shown. It is sent
		// to the device only when the device asks for it.
		compressionStrategy.setServerCapability(new RCICompressionCapability(
				0,  new byte[]{ FLD_COMPRESSION_ZLIB }));
		started = false;
		// A null listener becomes a do-nothing listener, so notifyMessageReceived never needs a
		// null check.
		setMessageListener(null);
	}

	/**
	 * Gets the current MessageListener for this facility.
	 * @return the current MessageListener for this facility.
	 */
	public FacilityMessageListener getMessageListener() {
		return messageListener;
	}
	
	/**
	 * Assigns an object responsible for recieving notifications of message receipts from this facility.
	 * The parameter may be null.
	 * @param listener the object responsible for recieving notifications of message receipts from this facility.
	 * Can be set to <code>null</code> if notifications are not wanted.
	 */
	public void setMessageListener (FacilityMessageListener listener) {
		if (listener != null) {
			messageListener = listener;
		}
		else {
			messageListener = new FacilityMessageListener() {
				public void messageReceived(Facility ignore) { return; }
			};
		}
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
	 * Notify the Listener that a message has been received in this facility.
	 */
	private void notifyMessageReceived() {
		messageListener.messageReceived(this);
	}


	// from IncomingMessageEnd interface
	public void receiveIncomingMessage(Message msg) {
		byte[] data = msg.getData();
		// Tracing happens before the length check, so empty messages also show up in the trace.
		traceData(DIRECTION_RX, data);
		if(data.length < 1) {
			Log.log(this, "No opcode in received message.", 4, 8708);
			return;
		}

		RCICompressionCapability cap;
		
		switch (data[0]) {
		case OP_CODE_CMD_COMPRESSION_CAPABILITY:	// compression capability
			// save what the device is claiming it can do
			// and then, if the device asks for it, send what
			// the server is claiming it can do
			cap = new RCICompressionCapability(data);
			compressionStrategy.setDeviceCapability(cap);
			if (cap.isRequest()) {
				cap = compressionStrategy.getServerCapability();
				// The reply is sent with flags 0, whatever the server capability held before.
				cap.setFlags(0);
				sendCapability( cap );
			}
			break;
		case OP_CODE_ERROR:	// client error
			// error received from the client, which
			// is unexpected at best
			byte code = data[INDX_ERROR_CODE];
			Log.log(this, "Received unexpected client error. Code: " + code, 4, 8708);
			
			// pass the error on to a pending reply
			if (reply != null) {
				// With no reply pending, a client error is only logged.
				reply.setResponseCode(code);
				handleReply();
			}
			break;
			
		case OP_CODE_CMD_RPLY_START:	// reply start
			// A new start replaces any unfinished reply. A start that is already complete is
			// queued at once.
			reply = new RCIReply();
			reply.addStart(data);
			if (reply.isComplete()) {
				handleReply();
			}
			break;
			
		case OP_CODE_CMD_RPLY_DATA_BLK:	// reply data block
			// Data blocks and ends that arrive with no start before them are dropped.
			if (reply != null) {
				reply.appendDataBlock(data);
			}
			break;
		case OP_CODE_CMD_RPLY_END:	// reply end
			// An end always completes the current reply and queues it.
			if (reply != null) {
				reply.appendEnd(data);
				handleReply();
			}
			break;
			
		default:
			// nothing else is expected, just log it
			Log.log(this, "Received unexpected RCI message opcode: " + data[0], 4, 8708);
		}
	}
	
	/**
	 * puts the reply on the queue and notifies the listener
	 */
	private void handleReply() {
		// The queued object is the reply itself. The field still refers to it afterwards until the
		// next request or start replaces it.
		dataQ.put(reply);
		notifyMessageReceived();
	}


	// from IncomingMessageEnd interface
	public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		this.omr = omr;
	}
	
	public void enableCompression() {
		compressionStrategy.enableCompression();
	}
	
	public void disableCompression() {
		compressionStrategy.disableCompression();
	}

	/**
	 * This blocks until a reply has been received.
	 * 
	 * @return the received reply
	 */
	public RCIRcvMsg read() {
		return readQueuedMessage(dataQ);
	}

	/**
	 * retrieves a reply from the queue or returns <code>null</code> if no reply is received within the timeout
	 * 
	 * @param timeout the amount of time to wait for the reply
	 * @return the <code>RCIRcvMsg</code> or <code>null</code>
	 */
	public RCIRcvMsg read(long timeout) {
		return readQueuedMessage(dataQ, timeout);
	}
	

	// Retrieves the oldest queued message on the given queue.
	// it is okay to have a message in the queue and return null 
	// if reply is gone
	private RCIRcvMsg readQueuedMessage( BlockingQueue aQueue ) {
		// Long.MAX_VALUE serves as an effectively unbounded wait.
		return readQueuedMessage( aQueue, Long.MAX_VALUE );
	}
	
	private RCIRcvMsg readQueuedMessage(BlockingQueue aQueue, long timeout) {
		Object qObject = null;
		while (true) {
			
		    try {
		    	// After an interrupt the full timeout starts again, so the total wait can exceed
		    	// timeout.
		    	qObject = aQueue.get(timeout);
		    } catch ( InterruptedException e ) {
		    	Log.log(this, e.toString());
		    	// ready to go again ...
			    continue;
		    } catch ( BlockingQueue.TimeoutException e ) {
	    		// A timeout returns null and leaves the queue unchanged.
	    		Log.log(this, "Timeout reading RCI message. [" + timeout + " msec]", 1, 512);
	    		return null; 
		    }

		    if (reply != null) {
		    	return (RCIRcvMsg)qObject;
		    }
		    // how could we have gotten a message on the queue and have no reply?
		    // shouldn't be possible
		    return null;
		}
	}

	/**
     * Finds out if there is a message to be read.
     *
     * @return true if there is at least one message waiting to be read.
     */
    public boolean isMessage() {
		// This is a snapshot; another thread may take the message before read is called.
		return dataQ.size() > 0;
    }


    /**
     * sends the specified capability as a capability message
     * @param cap the capability to send
     */
    public void sendCapability( RCICompressionCapability cap ) {
    	byte[] message = cap.getMessage();
    	traceData(DIRECTION_TX, message);
		Message msg = new MessageImpl( message  );
		omr.receiveOutgoingMessage( msg );
    }

    /**
     * sends the specified bytes as an RCI request, split into packets,
     * and keeps the resulting error code
     * @param bytes
     */
	public void sendRequest(byte[] bytes) {
		// The code is reset so isWriteError reflects only this request.
		writeErrorCode = ERR_NONE;
		
		// the reply this request waits for; a client error from the device completes it
		reply = new RCIReply();

		// construct the request with the given payload
		RCIRequest rciReq = new RCIRequest(bytes, RCI_FACILITY_MAX_PACKET_SIZE, compressionStrategy.getUsableCompressor() );
		
		byte[] data;
		// Packets are limited to 1500 bytes, and the compressor comes from the negotiated
		// capabilities. Sending stops before the first packet for which the request reports an
		// error, and that error code is kept.
		while ((data = rciReq.getNextPacket()) != null) {
			if (rciReq.isError()) break;
			traceData(DIRECTION_TX, data);
			Message msg = new MessageImpl(data);
			omr.receiveOutgoingMessage(msg);
		}
		
		// save the error code
		writeErrorCode = rciReq.getErrorCode();
	}

	/**
	 * Indicates if a write error has occurred or not.
	 * 
	 * @return true if a write error has occurred
	 */
	public boolean isWriteError() {
		// A code of 0 means no error.
		return writeErrorCode != ERR_NONE;
	}

	/**
	 * Returns the write error code or 0 if there was not error.
	 * 
	 * @return the write error or 0 if it was okay
	 */
	public byte getWriteErrorCode() {
		return writeErrorCode;
	}

	/**
	 * @see net.syralia.edp.common.message.IncomingMessageEnd#start()
	 */
	public void start() {
		if(started) return;
		
		started = true;
		
		if(omr == null) throw new RuntimeException("The OutgoingMessageReceiver must be set before RCI can be started.");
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

	/**
	 * Getter for RCI telegram tracing flag
	 * 
	 * @return Current RCI tracing state. FALSE = no tracing
	 */
	public boolean isTracing()
	{
		return tracing;
	}
	
	/**
	 * Start or stop tracing of RCI message data 
	 * @param tracing - TRUE to enable tracing
	 */
	public void setTracing(boolean tracing)
	{
		this.tracing = tracing;
  		Log.log(this, "RCI tracing is now " + (tracing?"on.":"off."), 2, 516);
	}
	
	// labels for traceData() method
	private static final int DIRECTION_RX = 0;
	private static final int DIRECTION_TX = 1;	
	/**
	 * DIRECTION_RX and DIRECTION_TX index this array, so they must stay 0 and 1.
	 */
	private static final String[] DIRECTION_LABELS = { "received", "transmitted" };
	
	/** 
	 * Output RCI data to Log if tracing is on
	 * 
	 * @param dirCode - whether the data was received or transmitted
	 * @param msgData - Array of bytes received from or sent to mIP
	 */
	private void traceData(int dirCode, byte[] msgData)
	{
		if (!tracing)
 			return;

		// This check runs before the array lookup, so an unknown direction fails with a clear
		// message.
		if (dirCode != DIRECTION_RX && dirCode != DIRECTION_TX) {
			throw new IllegalArgumentException("direction");
		}
		
  		Log.log(this, "RCI " + DIRECTION_LABELS[dirCode] + ":\n" + (msgData!=null?ByteUtil.dump(msgData):"NULL"), 2, 516);
	}

}
