package net.syralia.edp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import net.syralia.edp.common.CountersManager;
import net.syralia.edp.common.MT;
import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;
import net.syralia.util.net.IPAddress;
import net.syralia.util.net.SocketServer;
import net.syralia.util.net.SocketStream;

/**
 * A single listener for MT connections. Accepted sockets each get a device protocol thread.
 * Rejected sockets are queued for a separate thread that may send an overload reply before closing
 * them.
 */
public class MTListeningControl implements ListeningControl, PropertyConstants {

	private byte[] versionOverload = null;
	private byte[] overloadMsg = null;
	private byte[] overloadMsg2 = null;	

	private SocketServer socketServer;
	private static MTListeningControl instance;
	private CountersManager cm = CountersManager.getInstance();

	private int port;
	private boolean usingMT;
	
	/**
	 * A producer/consumer queue holding rejected sockets that are waiting
	 *  for an overload message.
	 */
	private BlockingQueue socketsQueue = null;
	/**
	 * The maximum number of rejected socket connections to be kept on a queue
	 */
	private static final int MAX_REJECTED_SOCKETS = 50;
	/**
	 * The thread that responds to rejected connections
	 */
	private Thread socketsThread = null;
	private static final String OVERLOAD_MSGS = "OverloadMsgs";
	
	private InetAddress bindIPA = null;

	/**
	 * The single instance is created on the first call and reused after that.
	 */
	public static MTListeningControl getInstance() {
		if (instance == null) {
			instance = new MTListeningControl();
		}
		return instance;
	}
	
	private MTListeningControl() {
		String s = PropertiesManager.getInstance().getProperty("devproto.mt.enabled");
		// MT stays enabled when the property is absent; it is disabled only if the property is set
		// to something other than "true" in any case.
		usingMT = s != null ? "true".equalsIgnoreCase(s) : true;
		try {
			// A malformed port value falls back to the same default, 3197.
			port = PropertiesManager.getInstance().getNumericProperty("devproto.mt.port", 3197);
		} catch (NumberFormatException e) {
			port = 3197;
		}

		// see if there's a bind address
		s = PropertiesManager.getInstance().getProperty("devproto.mt.bindIPaddr");
		// An empty or unresolvable bind address leaves bindIPA null, and toString then omits the
		// address.
		if (s != null && s.length() > 0) {
			try {
				bindIPA = InetAddress.getByName(s);
			}
			catch (UnknownHostException e) {
			    // just ignore, bindIPA will remain null
			}
		}
		
		// The queue is created once and kept across stop and start.
		socketsQueue = new BlockingQueue();
	}
	
	public boolean enabled() {
		return usingMT;
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		if (socketServer != null) {
			// Clearing socketServer also ends the loop in handleRejections, which tests it. The
			// interrupt wakes that thread if it is blocked on the queue.
			socketServer.stop();
			socketServer = null;
			if (socketsThread != null) {
				socketsThread.interrupt();
			}
		}
	}

	public void start() {
		// Does nothing if already listening or if MT is disabled.
		if (socketServer == null && enabled()) {
			try {
				socketServer = new SocketServer(port, bindIPA, new SocketServer.Handler() {
					public void handle(Socket sock) {
						handleNewSocket(sock);
					}
				});
    			Log.log(this, toString(), 2, 68);
			}
			catch (IOException e) {
				// On a bind failure the overload messages and the rejection thread are never set
				// up.
				throw new RuntimeException("Failure to connect to MT port: " + e.getMessage());
			}

			// construct the overload messages
			versionOverload = new byte[1];
			// versionOverload is a single byte holding 2.
			ByteUtil.setMultiByte(versionOverload, 0, versionOverload.length, 2);
			// overloadMsg is a two-byte big-endian length followed by versionOverload. With length
			// 1 that gives three bytes: 0x00, 0x01, then the version byte.
			overloadMsg = new byte[versionOverload.length + 2];
			overloadMsg[0] = (byte) (versionOverload.length >> 8);
			overloadMsg[1] = (byte) (versionOverload.length);
			System.arraycopy(versionOverload, 0, overloadMsg, 2, versionOverload.length);
			// overloadMsg2 uses the MT2 header layout: a two-byte opcode of 18 and a two-byte
			// length of 0.
			byte[] revOverloadMsg = new byte[4];
			ByteUtil.setMultiByte(revOverloadMsg, 0, 2, 18);
			ByteUtil.setMultiByte(revOverloadMsg, 2, 2, 0);
			overloadMsg2 = revOverloadMsg;
			
			// start the thread that reads rejected sockets and writes
			//  an overload message, and then closes the socket
			socketsThread = new Thread(new Runnable() {
				public void run() {
					handleRejections();
				}
			}, OVERLOAD_MSGS);
			// The rejection thread runs until stop clears socketServer.
			socketsThread.start();
			
		}
	}
	
	public String toString() {
		return "Listening for MT connections on TCP port " + port
		+ (bindIPA == null ? "" : (" bind to IP address " + bindIPA.getHostAddress()))
		+ ".";
	}

	private void handleNewSocket(Socket s) {
		// At most MAX_REJECTED_SOCKETS rejected sockets wait for a reply. Beyond that they are
		// closed at once without one.
		if (cm.acceptNewConnection() == false) {
			// check if we still have room in the queue
			if (socketsQueue.size() < MAX_REJECTED_SOCKETS) {
				// put the socket on the queue for later handling
				socketsQueue.put(s);
			}
			else {
				// just close the socket
				try {
					s.close();
				}
				catch (IOException e) {
					// ignore
				}
			}

			Log.log(this, "Rejected a new MT connection.", 2, 68);
			return;
		}

		Log.log(this, "Handling a new MT connection.", 2, 68);
		
		final MT mt = new MTserver(new SocketStream(s));
		byte[] ipa = s.getInetAddress().getAddress();
		mt.setRemoteAddr((new IPAddress(ipa)).toString());
		final DeviceProtocol dp = DeviceProtocolFactory.create(mt);		

		Thread thread = new Thread(new Runnable() {
			public void run() {
				ThreadLogInfo.setThreadLogInfo();

				// The device count goes up before the protocol runs and down in finally, so it
				// stays balanced if run throws. transportClosed runs only when run returns
				// normally.
				cm.addDeviceMT();
				try {
					dp.run();
				} finally {
					cm.delDeviceMT();
				}
				// close the device protocol when the transport goes away
				dp.transportClosed();
			}
		});
		thread.setName("receive" + dp);
		
		thread.start();
		
	}
	
	/**
	 * Consume the sockets that are waiting for an overload message, and send that
	 *  message to each socket.
	 */
	private void handleRejections() {
		// An interrupt while blocked in get returns here, so the loop exits once socketServer is
		// null.
		while (socketServer != null) {
			
			// Get the next rejected socket from the queue blocking when none is available
			Socket s;
			try {
				s = (Socket)socketsQueue.get();
			} catch (InterruptedException e) {
				// thread is probably shutting down
				continue;
			}

			try {
				// available does not wait. A socket that has not yet sent 6 bytes (2 type plus 4
				// revision) is closed with no reply.
				InputStream i = s.getInputStream();

				// only handle if a version header is available
				if (i.available() >= 6) {
					byte[] msgType = new byte[2];
					byte[] msgRevision = new byte[4];
			
					// A continue inside this try still runs the finally, so every path closes the
					// socket.
					i.read(msgType);
					int type = ByteUtil.getMultiByte(msgType, 0, 2);
					if (type != 4) {
						// not a version message
						continue;
					}
					// read the next four bytes
					i.read(msgRevision);
					// A non-zero first field marks an MT2 style header, which gets the generic
					// four-byte reply.
					int revLen = ByteUtil.getMultiByte(msgRevision, 0, 2);
					if (revLen != 0) {
						// there's a revision length, just write back the generic message
						OutputStream o = s.getOutputStream();
						o.write(overloadMsg2);
						o.flush();
						continue;
					}

					// get the revision out
					int rev = ByteUtil.getMultiByte(msgRevision, 0, 4);
					// With a zero length, all four bytes are read as the revision. Revisions below
					// 272 get no reply.
					if (rev < 272) {
						// nothing is sent back for this revision
						continue;
					}
					
					// the version was too high, so send back the max version
					OutputStream o = s.getOutputStream();
					o.write(overloadMsg);
					o.flush();
				}
			} catch (IOException e) {
				// do nothing with IO exceptions, just fail this connection
			} catch (RuntimeException e) {
				// Unchecked failures end the rejection thread, but only after finally has closed
				// the socket.
				throw e;
			} catch (Error e) {
				throw e;
			} finally {
				// always close the socket
				try {
					s.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	
}
