/*
 * Runs the direct-connect transport end to end over loopback. Before each test a listening control
 * starts on a port just found free, and its listener gives every accepted transport a LengthWaiter
 * and the shared serverHandler before queueing it in accepted. Tests then dial that port with
 * DirectConnectInitiator to get the client end. Both ends read replies as a 4-byte length followed
 * by that many bytes, so frame and LengthWaiter must agree on that layout. After each test the
 * control is stopped, so the next test gets a new listener on a new port.
 */
package net.syralia.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.util.BlockingQueue;

/**
 * A listening control and an initiator over loopback, with the caller's waiter and handler
 * reading length-prefixed replies.
 */
class DirectConnectTest {

	/** The caller's waiter: a 4-byte length, then that many bytes. */
	static class LengthWaiter implements ReplyWaiter {
		/**
		 * The transport this waiter reads from. The same object also gets the waiter through
		 * setReplyWaiter.
		 */
		private DirectConnectTransport dct;

		LengthWaiter(DirectConnectTransport dct) {
			this.dct = dct;
		}

		/**
		 * When not blocking and fewer than 4 bytes are buffered, this answers null so the caller
		 * can poll again. Otherwise it reads the 4-byte big-endian length (ByteBuffer's default
		 * order) and then that many bytes. For example, the header 0,0,0,5 makes it read 5 bytes.
		 */
		public byte[] receive(boolean block) throws IOException {
			if (!block && dct.available() < 4) {
				return null;
			}
			return dct.read(ByteBuffer.wrap(dct.read(4)).getInt());
		}
	}

	/** The caller's handler: queues each reply as text. */
	static class QueueHandler implements ReplyHandler {
		/**
		 * Replies in arrival order; tests take them with get(5000), which waits up to 5 seconds.
		 */
		private BlockingQueue replies = new BlockingQueue();

		public boolean handle(byte[] reply) {
			// Uses the platform charset, which gives back the same text for the ASCII strings
			// these tests send.
			replies.put(new String(reply));
			return true;
		}

		public String getName() {
			return "test";
		}
	}

	private DirectConnectListeningControl control = new DirectConnectListeningControl();
	/**
	 * Server-side transports in the order the listener was told of them.
	 */
	private BlockingQueue accepted = new BlockingQueue();
	/**
	 * Shared by every accepted transport, so what any client sends lands in this one queue.
	 */
	private QueueHandler serverHandler = new QueueHandler();
	private int port;

	@BeforeEach
	void listen() throws IOException {
		control.setListener(new DirectConnectListener() {
			public void newConnection(DirectConnectTransport dct) {
				dct.setReplyWaiter(new LengthWaiter(dct));
				dct.setReplyHandler(serverHandler);
				accepted.put(dct);
			}
		});
		port = freePort();
		control.start(port);
	}

	@AfterEach
	void stopListening() {
		control.stop();
	}

	/**
	 * Binding to port 0 lets the system choose an unused port. The number is read after closing,
	 * when getLocalPort still reports the port the socket was bound to.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static byte[] frame(String text) {
		// The length field counts characters, which equals the byte count only for single-byte
		// text such as the ASCII used here. For example, "hello" gives 4 + 5 = 9 bytes.
		return ByteBuffer.allocate(4 + text.length()).putInt(text.length()).put(text.getBytes()).array();
	}

	private static DirectConnectTransport dial(int port, ReplyHandler handler) {
		// Answers null when nothing listens on the port, as connectToClosedPortAnswersNullOrThrows
		// shows.
		DirectConnectTransport dct = DirectConnectInitiator.connect("127.0.0.1", port);
		dct.setReplyWaiter(new LengthWaiter(dct));
		dct.setReplyHandler(handler);
		return dct;
	}

	@Test
	void repliesGoEachWayAndTrafficIsCounted() throws Exception {
		QueueHandler clientHandler = new QueueHandler();
		DirectConnectTransport client = dial(port, clientHandler);
		// Waits up to 5 seconds for the listener to queue the server end of this connection.
		DirectConnectTransport server = (DirectConnectTransport) accepted.get(5000);
		client.send(frame("hello"));
		assertEquals("hello", serverHandler.replies.get(5000));
		// A server end sends the bytes that the Command's getCmd returns.
		server.send(new Command() {
			public byte[] getCmd() {
				return frame("reply");
			}
		});
		assertEquals("reply", clientHandler.replies.get(5000));
		// Each direction carried one 9-byte frame: the 4-byte length plus 5 characters, since
		// "hello" and "reply" are the same length. So the counts include the length prefix.
		assertEquals(9, client.getTrafficReport().getBytesOut());
		assertEquals(9, client.getTrafficReport().getBytesIn());
		assertEquals(9, server.getTrafficReport().getBytesIn());
		assertEquals(9, server.getTrafficReport().getBytesOut());
		client.disconnect();
	}

	@Test
	void deviceIdIsRegisteredUntilDisconnectEndsTheLoopThenSendsFail() throws Exception {
		DirectConnectTransport client = dial(port, new QueueHandler());
		accepted.get(5000);
		client.send(frame("up"));
		// One round trip makes sure the server end is reading before the device ID is set.
		serverHandler.replies.get(5000);
		DeviceID id = new DeviceID("00000000-00000000-00409DFF-FF0DC009");
		// Setting the ID registers the transport with the DeviceConnectionManager singleton, as
		// the assertSame below checks.
		client.setDeviceID(id);
		DeviceConnectionManager dcm = DeviceConnectionManager.getInstance();
		assertSame(client, dcm.getDeviceConnection(id));
		// its receive loop has started, so the disconnect is what ends it
		for (int i = 0; i < 50 && client.closed(); i++) {
			Thread.sleep(20);
		}
		client.disconnect();
		// Polls for up to 50 × 100 ms = 5 s until the manager has dropped the ID after the
		// disconnect.
		for (int i = 0; i < 50 && dcm.getDeviceConnection(id) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(dcm.getDeviceConnection(id));
		assertTrue(client.closed());
		// After the close, send fails with exactly this message.
		IOException e = assertThrows(IOException.class, () -> client.send(frame("late")));
		assertEquals("Connection is closed.", e.getMessage());
	}

	@Test
	void connectToClosedPortAnswersNullOrThrows() throws IOException {
		// The static connect answers null when the connection is refused, while the instance
		// method connect(cp) throws IOException for the same case.
		assertNull(DirectConnectInitiator.connect("127.0.0.1", freePort()));
		ConnectionProperties cp = new ConnectionProperties();
		cp.setInetAddress(InetAddress.getByName("127.0.0.1"));
		cp.setPort(freePort());
		assertThrows(IOException.class, () -> new DirectConnectInitiator().connect(cp));
	}

	@Test
	void listensAgainAfterStop() throws Exception {
		// Stopping and starting again on the same port checks that the control can bind that port
		// a second time.
		control.stop();
		control.start(port);
		DirectConnectTransport client = dial(port, new QueueHandler());
		assertNotNull(accepted.get(5000));
		client.disconnect();
	}

	@Test
	void portAfterColonInHostNameWins() throws Exception {
		final ConnectionProperties cp = new ConnectionProperties();
		cp.setInetAddress(InetAddress.getByAddress("127.0.0.1:" + port, new byte[] { 127, 0, 0, 1 }));
		cp.setPort(freePort());
		// connect(cp) keeps no transport, whose loop spins on the default waiter: run it in a
		// group whose threads are stopped afterwards.
		ThreadGroup group = new ThreadGroup("dc");
		Thread t = new Thread(group, new Runnable() {
			public void run() {
				try {
					new DirectConnectInitiator().connect(cp);
				}
				catch (Exception e) {
				}
			}
		});
		t.start();
		// join returns once connect(cp) has returned. Any thread that connect started is still
		// running in group.
		t.join();
		try {
			((DirectConnectTransport) accepted.get(5000)).disconnect();
		}
		finally {
			// enumerate copies at most 4 live threads of the group into left and returns how many
			// it copied.
			Thread[] left = new Thread[4];
			for (int i = group.enumerate(left) - 1; i >= 0; i--) {
				left[i].stop();
			}
		}
	}
}
