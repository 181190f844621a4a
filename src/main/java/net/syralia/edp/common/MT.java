package net.syralia.edp.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.server.TimedConnection;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;
import net.syralia.util.net.SocketStream;

/**
 * The MT transport over a TCP stream. Version 1 frames are a 2-byte length and the payload (length
 * 0 is a keepalive); MT2 frames are a 2-byte opcode, a 2-byte length and the payload. A subclass
 * reads the frames in receivePrivate. Once the three keepalive intervals are known, the
 * TransportTimersHandler sends a keepalive when nothing was sent for keepAliveTx seconds, and
 * stops the transport when nothing arrived for keepAliveRx times keepAliveWait seconds.
 */
public abstract class MT implements Transport, TimedConnection {

	protected static final int MT2_KEEPALIVE = 48;
	protected static final int MT2_DATA = 64;

	protected InputStream is;
	protected CountersManager cm = CountersManager.getInstance();
	protected IncomingMessageReceiver imr;
	protected int fixedReadSize = 4;
	protected int version = 0;
	protected int keepAliveRx;
	protected int keepAliveTx;
	protected int keepAliveWait;
	protected boolean rxOK;
	protected boolean txOK;
	protected boolean waitOK;
	protected boolean keepAliveOK;

	private BidirectionalStream stream;
	private OutputStream os;
	private String remoteAddr;
	private List writeErrorListeners = new ArrayList();
	private boolean started = false;
	private volatile boolean stopped = false;
	private boolean lastRxKa = false;
	private long lastRx = System.currentTimeMillis();
	private long lastTx = System.currentTimeMillis();

	public MT(BidirectionalStream s, IncomingMessageReceiver imr) {
		this.imr = imr;
		if (s != null) {
			setStream(s);
		}
	}

	private void setStream(BidirectionalStream s) {
		stream = s;
		try {
			is = s.getInputStream();
			os = s.getOutputStream();
		}
		catch (IOException e) {
			throw new RuntimeException("Unable to use the MT stream: " + e.getMessage());
		}
	}

	/**
	 * Dials the device at the properties' address and port.
	 */
	public void connect(ConnectionProperties cp) throws Exception {
		Socket socket = new Socket(cp.getInetAddress(), cp.getPort());
		setRemoteAddr(cp.getInetAddress().getHostAddress());
		setStream(new SocketStream(socket));
	}

	protected abstract void receivePrivate(boolean shouldBlock) throws IOException;

	/**
	 * Reads one frame. Once the transport is stopped, or the peer has closed the stream, the read
	 * ends with an EOFException.
	 */
	public void receive(boolean block) throws IOException {
		if (stopped) {
			throw new EOFException("MT transport stopped.");
		}
		try {
			receivePrivate(block);
		}
		catch (EOFException e) {
			stop();
			throw e;
		}
		catch (IOException e) {
			if (stopped) {
				throw new EOFException("MT transport stopped.");
			}
			throw e;
		}
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	/**
	 * Sends a message as one data frame.
	 */
	public void receiveOutgoingMessage(Message message) {
		byte[] data = message.getData();
		if (version == 1) {
			byte[] frame = new byte[data.length + 2];
			ByteUtil.setMultiByte(frame, 0, 2, data.length);
			System.arraycopy(data, 0, frame, 2, data.length);
			write(frame);
		}
		else {
			byte[] frame = new byte[data.length + 4];
			ByteUtil.setMultiByte(frame, 0, 2, MT2_DATA);
			ByteUtil.setMultiByte(frame, 2, 2, data.length);
			System.arraycopy(data, 0, frame, 4, data.length);
			write(frame);
		}
	}

	/**
	 * Sends an MT2 message: the opcode, the length and, when the length is not 0, the value in
	 * length bytes.
	 */
	protected void sendMT2message(int opcode, int length, int value) {
		byte[] frame = new byte[4 + length];
		ByteUtil.setMultiByte(frame, 0, 2, opcode);
		ByteUtil.setMultiByte(frame, 2, 2, length);
		if (length > 0) {
			ByteUtil.setMultiByte(frame, 4, length, value);
		}
		write(frame);
	}

	private void write(byte[] frame) {
		try {
			synchronized (os) {
				os.write(frame);
				os.flush();
			}
			resetTx();
		}
		catch (IOException e) {
			Log.log(this, "MT write failed: " + e.getMessage(), 2, 8196);
			for (Iterator i = new ArrayList(writeErrorListeners).iterator(); i.hasNext();) {
				((TransportWriteErrorListener) i.next()).writeError(e);
			}
		}
	}

	public void addWriteErrorListener(TransportWriteErrorListener listener) {
		writeErrorListeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (imr != null) {
			imr.start();
		}
	}

	/**
	 * Closes the stream and drops the keepalive timers.
	 */
	public void stop() {
		stopped = true;
		TransportTimersHandler.getInstance().removeRx(this);
		TransportTimersHandler.getInstance().removeTx(this);
		try {
			stream.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	public void apply(ReceiverVisitor v) {
		v.visit(imr);
	}

	protected void resetRx() {
		lastRx = System.currentTimeMillis();
		if (keepAliveOK && !stopped) {
			TransportTimersHandler.getInstance().resetRx(this);
		}
	}

	protected void resetTx() {
		lastTx = System.currentTimeMillis();
		if (keepAliveOK && !stopped) {
			TransportTimersHandler.getInstance().resetTx(this);
		}
	}

	protected void setLastRxKa(boolean lastRxKa) {
		this.lastRxKa = lastRxKa;
	}

	public long getExpiresTx() {
		return lastTx + keepAliveTx * 1000L;
	}

	public long getExpiresRx() {
		return lastRx + keepAliveRx * keepAliveWait * 1000L;
	}

	/**
	 * Nothing was sent for the transmit interval: send a keepalive.
	 */
	public void wakeupTx() {
		if (version == 1) {
			write(new byte[2]);
		}
		else {
			sendMT2message(MT2_KEEPALIVE, 0, 0);
		}
	}

	/**
	 * Nothing arrived for the receive interval times the wait count: the device is gone.
	 */
	public void wakeupRx() {
		Log.log(this, "No keepalive from " + remoteAddr + " in " + keepAliveRx * keepAliveWait + " s, stopping.", 2, 8196);
		stop();
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public InetAddress getPeerIPAddress() {
		if (remoteAddr == null) {
			return null;
		}
		try {
			return InetAddress.getByName(remoteAddr);
		}
		catch (UnknownHostException e) {
			return null;
		}
	}

	public int getVersion() {
		return version;
	}

	public int getKeepAliveRx() {
		return keepAliveRx;
	}

	public int getKeepAliveTx() {
		return keepAliveTx;
	}

	public int getKeepAliveWait() {
		return keepAliveWait;
	}

	public String toString() {
		return "MT";
	}
}
