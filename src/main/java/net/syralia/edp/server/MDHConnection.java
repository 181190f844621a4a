package net.syralia.edp.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.syralia.edp.common.CountersManager;
import net.syralia.edp.common.MDHSequence;
import net.syralia.edp.common.Transport;
import net.syralia.edp.common.TransportTimersHandler;
import net.syralia.edp.common.TransportWriteErrorListener;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;

/**
 * The server side of one MDH (HTTP tunnel) connection: the transport of its device protocol.
 * MDHServlet queues each message the device posts (rx) for receive(), and hands the device, on
 * each poll (tx), the next message the protocol sent. With keepalives, an rx silence of
 * rx interval times wait count stops the connection, and a poll left without a message for the tx
 * interval is answered empty.
 */
public class MDHConnection implements Transport, TimedConnection {

	private String id;
	private DeviceProtocol deviceProtocol;
	private IncomingMessageReceiver imr;
	private List writeErrorListeners = new ArrayList();

	private LinkedList incoming = new LinkedList();
	private LinkedList outgoing = new LinkedList();
	private Message lastMessage = null;
	private MDHSequence seqTx = new MDHSequence();
	private MDHSequence seqRx = new MDHSequence();

	private boolean initialized = false;
	private boolean stopped = false;

	private int keepAliveRx = 0;
	private int keepAliveTx = 0;
	private int keepAliveWait = MDHServlet.DEF_WAIT;
	private boolean lastRxKa = false;
	private volatile long expiresRx;
	private volatile long expiresTx;

	private int version;
	private boolean persistent = false;
	private String remoteAddr;
	private String viaHeader;
	private ThreadLogInfo threadLogInfo;
	private int txThreadNumber = 0;

	public MDHConnection(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setDeviceProtocol(DeviceProtocol deviceProtocol) {
		this.deviceProtocol = deviceProtocol;
	}

	/**
	 * True once the device protocol has started this transport.
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}

	//-----------------------------------------------------------------
	// Transport
	//-----------------------------------------------------------------
	/**
	 * The device opens MDH connections; the server cannot dial one.
	 */
	public void connect(ConnectionProperties cp) throws Exception {
		throw new IOException("MDH connections are opened by the device.");
	}

	public synchronized void start() {
		initialized = true;
	}

	/**
	 * Ends the connection once: wakes the waiting receive and polls, drops the timers, leaves
	 * MDHConnections and the MDH counts, and tells the device protocol that its transport closed.
	 */
	public void stop() {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			notifyAll();
		}
		if (hasKeepAlives()) {
			TransportTimersHandler.getInstance().removeRx(this);
			TransportTimersHandler.getInstance().removeTx(this);
		}
		MDHConnections.getInstance().removeConnection(id);
		CountersManager.getInstance().delDeviceMDH();
		CountersManager.getInstance().delWaitMDH();
		if (deviceProtocol != null) {
			deviceProtocol.transportClosed();
		}
	}

	/**
	 * Hands the next message from the device to the layer above. Throws EOFException once the
	 * connection is stopped.
	 */
	public void receive(boolean block) throws IOException {
		Message message;
		synchronized (this) {
			while (incoming.isEmpty() && !stopped) {
				if (!block) {
					return;
				}
				try {
					wait();
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException("Interrupted while waiting for MDH id " + id + ".");
				}
			}
			if (stopped) {
				throw new EOFException("MDH connection " + id + " closed.");
			}
			message = (Message) incoming.removeFirst();
		}
		imr.receiveIncomingMessage(message);
	}

	public void addWriteErrorListener(TransportWriteErrorListener listener) {
		writeErrorListeners.add(listener);
	}

	public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		this.imr = imr;
	}

	/**
	 * Queues a message for the device's next poll.
	 */
	public synchronized void receiveOutgoingMessage(Message message) {
		if (stopped) {
			return;
		}
		outgoing.add(message);
		notifyAll();
	}

	public void apply(ReceiverVisitor visitor) {
		visitor.visit(imr);
	}

	public String toString() {
		return "MDH";
	}

	//-----------------------------------------------------------------
	// MDHServlet side
	//-----------------------------------------------------------------
	/**
	 * Queues a message posted by the device for receive().
	 */
	public synchronized void receiveIncomingMessage(Message message) {
		incoming.add(message);
		notifyAll();
	}

	/**
	 * Waits for the next message to the device. Returns an empty message when keepalives are on
	 * and none came within the tx interval, and null once the connection is stopped and nothing is
	 * left to send.
	 */
	public synchronized Message getOutgoingMessage() {
		long deadline = 0;
		if (hasKeepAlives() && outgoing.isEmpty() && !stopped) {
			deadline = System.currentTimeMillis() + keepAliveTx * 1000L;
			expiresTx = deadline;
			TransportTimersHandler.getInstance().resetTx(this);
		}
		try {
			while (outgoing.isEmpty() && !stopped) {
				if (deadline != 0 && System.currentTimeMillis() >= deadline) {
					return new MessageImpl(new byte[0]);
				}
				wait();
			}
		}
		catch (InterruptedException e) {
			return null;
		}
		finally {
			if (deadline != 0) {
				TransportTimersHandler.getInstance().removeTx(this);
			}
		}
		if (outgoing.isEmpty()) {
			return null;
		}
		return (Message) outgoing.removeFirst();
	}

	public Message getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(Message message) {
		lastMessage = message;
	}

	public MDHSequence getSeqTx() {
		return seqTx;
	}

	public MDHSequence getSeqRx() {
		return seqRx;
	}

	//-----------------------------------------------------------------
	// Keepalives
	//-----------------------------------------------------------------
	public boolean hasKeepAlives() {
		return keepAliveRx > 0 && keepAliveTx > 0;
	}

	public int getKeepAliveRx() {
		return keepAliveRx;
	}

	/**
	 * Seconds between the keepalives the device sends.
	 */
	public void setKeepAliveRx(int keepAliveRx) {
		this.keepAliveRx = keepAliveRx;
	}

	public int getKeepAliveTx() {
		return keepAliveTx;
	}

	/**
	 * Seconds after which an idle poll is answered empty.
	 */
	public void setKeepAliveTx(int keepAliveTx) {
		this.keepAliveTx = keepAliveTx;
	}

	public int getKeepAliveWait() {
		return keepAliveWait;
	}

	/**
	 * Number of rx intervals the device may miss, at least MDHServlet.MIN_WAIT.
	 */
	public void setKeepAliveWait(int keepAliveWait) {
		this.keepAliveWait = Math.max(keepAliveWait, MDHServlet.MIN_WAIT);
	}

	public void setLastRxKa(boolean lastRxKa) {
		this.lastRxKa = lastRxKa;
	}

	/**
	 * Restarts the rx timer from now; does nothing without keepalives.
	 */
	public void resetTimerRx() {
		synchronized (this) {
			if (!hasKeepAlives() || stopped) {
				return;
			}
		}
		expiresRx = System.currentTimeMillis() + keepAliveRx * keepAliveWait * 1000L;
		TransportTimersHandler.getInstance().resetRx(this);
	}

	public long getExpiresRx() {
		return expiresRx;
	}

	public long getExpiresTx() {
		return expiresTx;
	}

	/**
	 * The device missed its keepalives: the connection ends.
	 */
	public void wakeupRx() {
		Log.log(this, "No keep alive received for MDH id " + id + ", closing the connection.", 4, 8192);
		stop();
	}

	/**
	 * The tx interval passed: the waiting poll is answered empty.
	 */
	public synchronized void wakeupTx() {
		notifyAll();
	}

	//-----------------------------------------------------------------
	// Request data
	//-----------------------------------------------------------------
	public int getVersion() {
		return version;
	}

	/**
	 * The version of the response format of the req request (0 plain text, 1 XML).
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isPersistentConnection() {
		return persistent;
	}

	public void setPersistentConnection(boolean persistent) {
		this.persistent = persistent;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getViaHeader() {
		return viaHeader;
	}

	public void setViaHeader(String viaHeader) {
		this.viaHeader = viaHeader;
	}

	public ThreadLogInfo getThreadLogInfo() {
		return threadLogInfo;
	}

	public void setThreadLogInfo(ThreadLogInfo threadLogInfo) {
		this.threadLogInfo = threadLogInfo;
	}

	public int getTxThreadNumber() {
		return txThreadNumber;
	}

	public void setTxThreadNumber(int txThreadNumber) {
		this.txThreadNumber = txThreadNumber;
	}
}
