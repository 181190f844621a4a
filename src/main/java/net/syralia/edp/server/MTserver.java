package net.syralia.edp.server;

import java.io.IOException;

import net.syralia.edp.common.MT;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.lang.ByteUtil;

/**
 * An extension of MT that implements the server side of the MT protocol.
 */
public class MTserver extends MT {


	/**
	 * Constructor.
	 */
	public MTserver() {
		this(null, null);
	}

	/**
	 * Constructor.
	 */
	public MTserver(BidirectionalStream s) {
		this(s, null);
	}

	/**
	 * Constructor.
	 */
	public MTserver(IncomingMessageReceiver imr) {
		this(null, imr);
	}

	/**
	 * Constructor.
	 */
	public MTserver(BidirectionalStream s, IncomingMessageReceiver imr) {
		super(s, imr);
	}

	/**
	 * This method reads a message from the input stream.
	 * It assumes that the stream is in some valid state that indicates that
	 * the stream should hold more data.
	 * This implies that the first call to this method must immediately follow
	 * the construction of the object and the subsequent calls must immediately
	 * follow a previous call,
	 * such that there are no other reads from the stream between such pairs of calls.
	 * If this method should block, then it will not return until incoming data is received.
	 */
	protected void receivePrivate(boolean shouldBlock) throws IOException {

		// version 0 means the first message has not yet been seen. That first message decides
		// whether the stream uses version 1 or the MT2 framing.
		byte[] message;

		MessageImpl msg = null;

		// A non-blocking call reads nothing unless bytes are already buffered.
		if (!shouldBlock && is.available() == 0) {
			return;
		}

		byte[] header;
		int mo, ml;
		mo = 0;

		// The wait counter is raised for the blocking read and always lowered in finally.
		cm.addWaitMT();
		try {
			header = InputStreamUtil.readExactly(is, fixedReadSize);

			switch (version) {
			case 0:	// version not yet recognized
				mo = ByteUtil.getMultiByte(header, 0, 2);
				ml = ByteUtil.getMultiByte(header, 2, 2);			

				// The first message must carry opcode 4. Anything else gets a version-bad reply
				// and is not delivered.
				if (mo != 4) {	// not a version message
					sendVersionBad(); 
					return;				
				}
			
				// A zero second field means version 1 framing. Here the leading 4 is the legacy
				// length, so the message is header bytes 2 and 3 plus two more bytes read from the
				// stream.
				if (ml == 0) {
					// version is 1, the whole message is one packet
					version = 1;
					// Later version 1 messages start with only a two-byte length.
					fixedReadSize = 2;
					
					int headerLen = mo;
					message = new byte[headerLen];
					message[0] = header[2];
					message[1] = header[3];
					// now read the remaining bytes
					byte[] rem = InputStreamUtil.readExactly(is, headerLen - 2);
					System.arraycopy(rem,0,message,2,headerLen - 2);
				}
				else {
					// version will be 2 or greater
					version = 2;
					// Otherwise this is an MT2 version request; its payload goes to the opcode 4
					// case below.
					message = InputStreamUtil.readExactly(is, ml);
				}
				break;
				
			case 1:	// legacy: a two byte length followed by the payload
				ml = ByteUtil.getMultiByte(header, 0, 2);

				// now read the payload
				message = InputStreamUtil.readExactly(is, ml);
				break;

			default:	// MT2: a two byte opcode and a two byte length followed by the payload
				mo = ByteUtil.getMultiByte(header, 0, 2);
				ml = ByteUtil.getMultiByte(header, 2, 2);

				// now read the payload
				message = InputStreamUtil.readExactly(is, ml);
				break;
			}
		} finally {
			cm.delWaitMT();
		}

		resetRx();	// for keepalive and wait accounting
		
		// In version 1, a zero-length payload is a keepalive and is not delivered.
		if (version == 1) {
			if (message.length == 0) {
				setLastRxKa(true);
				return;
			} else {
				msg = new MessageImpl(message);
				setLastRxKa(false);
			}
		}
		else {
			setLastRxKa(mo == MT2_KEEPALIVE);
			switch (mo) {
			case MT2_KEEPALIVE:	// keep alive ping
				return;
			case 32:	// receive keep alive interval
				// Opcodes 32, 33 and 34 each set one interval. checkKeepAlives sets keepAliveOK
				// only after all three have arrived.
				keepAliveRx = ByteUtil.getMultiByte(message, 0, 2);
				rxOK = true;
				checkKeepAlives();
				return;
			case 33:	// transmit keep alive interval
				keepAliveTx = ByteUtil.getMultiByte(message, 0, 2);
				txOK = true;
				checkKeepAlives();
				return;
			case 34:	// wait interval
				keepAliveWait = ByteUtil.getMultiByte(message, 0, 2);
				waitOK = true;
				checkKeepAlives();
				return;
			case MT2_DATA:	// data
				// Data that arrives before all three intervals raises an IOException instead of
				// being delivered.
				if (keepAliveOK == false) keepAlivesError();
				msg = new MessageImpl(message);
				break;
			case 4:	// version request
				// Versions above 2 are refused with opcode 17; versions up to 2 are accepted with
				// opcode 16. An accepted version 1 goes on with its two-byte length framing.
				version = ByteUtil.getMultiByte(message, 0, 4);
				if (version > 2) {
					sendVersionBad(); 
				}
				else {
					if (version == 1) fixedReadSize = 2;
					sendVersionOK(); 
				}
				return;
			default:	// replies and unknown opcodes carry nothing to deliver
				return;
			}
		}

		imr.receiveIncomingMessage(msg);
	}

	/**
	 * Once all three intervals are known, both the receive and transmit keepalive timers restart
	 * from now.
	 */
	private void checkKeepAlives() {
		if (rxOK && txOK && waitOK) {
			keepAliveOK = true;
			resetRx();
			resetTx();
		}
	}

	private void keepAlivesError() throws IOException {
		throw new IOException ("MT2 Keep Alive messages have not been received.");
	}

	private void sendVersionOK() {
		// Both version replies are MT2 messages with no payload: opcode 16 accepts and opcode 17
		// refuses.
		sendMT2message(16, 0, 0);
	}

	private void sendVersionBad() {
		sendMT2message(17, 0, 0);
	}

}
