/*
 * Drives the server's MT transport end to end: some tests start device processes through
 * DeviceRun, and others write raw frames on a socket to the MT port that ServerFixture opened. A
 * static block registers one listener with DeviceConnectionManager and one with
 * DeviceProtocolFactory, and each appends a text event to one shared synchronized list. Tests then
 * poll that list with happened or count, because the server reports from its own threads. The list
 * and the server last for the whole run, so tests compare counts before and after instead of
 * expecting an empty list.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.TransportTimersHandler;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

import org.junit.jupiter.api.Test;

/**
 * The MT session of a device, through the server as TransportServer starts it.
 */
public class MTSessionTest {

	/**
	 * Server threads fill this list and the test thread reads it, hence the synchronized wrapper.
	 * Nothing here clears it, so events from earlier tests stay in it.
	 */
	static final List events = Collections.synchronizedList(new ArrayList());

	static {
		DeviceConnectionManager.getInstance().addConnectionListener(new DeviceConnectionListener() {
			public void newConnection(DeviceIdentifier id) {
				events.add("new " + id);
			}
			public void lostConnection(DeviceIdentifier id) {
				events.add("lost " + id);
			}
		});
		DeviceProtocolFactory.addConnectionStateListener(new ConnectionStateListener() {
			public void connectionFailed(DeviceIdentifier id) {
				events.add("failed " + id);
			}
			public void connectionComplete(DeviceIdentifier id) {
				events.add("complete " + id);
			}
		});
	}

	/**
	 * Polls every 20 ms until the event is present or the time has run out, then checks once more,
	 * so an event arriving right at the deadline still counts.
	 */
	static boolean happened(String event, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return events.contains(event);
	}

	@Test
	public void mt1AndMt2DevicesAreRegistered() throws Exception {
		String id1 = "00000000-00000000-00409DFF-FF000101";
		String id2 = "00000000-00000000-00409DFF-FF000102";
		DeviceRun mt1 = new DeviceRun("--transport", "mt1", "--id", id1);
		DeviceRun mt2 = new DeviceRun("--transport", "mt2", "--id", id2, "--rx", "7", "--tx", "8", "--wait", "9");
		// If a device never registers, the lookup gives null, and the assert below fails with that
		// device's printed output as its message, which shows how far it got.
		EDPDeviceConnection c1 = DeviceRun.registered(id1, 5000);
		EDPDeviceConnection c2 = DeviceRun.registered(id2, 5000);
		assertNotNull(c1, mt1.output());
		assertNotNull(c2, mt2.output());
		// A new-connection event for the first device and a complete event for the second together
		// show that both listeners were told.
		assertTrue(happened("new " + id1, 2000) && happened("complete " + id2, 2000));

		ConnectionReport r1 = c1.getConnectionReport();
		assertEquals("MT", r1.getProperty("commlayername"));
		assertEquals(new Integer(1), r1.getProperty("commlayervers"));
		assertEquals("127.0.0.1", r1.getProperty("devnetaddr"));
		assertEquals(new IPAddress("127.0.0.1"), r1.getProperty("lastknownaddress"));
		ConnectionReport r2 = c2.getConnectionReport();
		// MT2 reports layer version 2 plus the rx, tx and wait values given on its command line,
		// so 7, 8 and 9 must come back unchanged.
		assertEquals(new Integer(2), r2.getProperty("commlayervers"));
		assertEquals(new Integer(7), r2.getProperty("commlayerrx"));
		assertEquals(new Integer(8), r2.getProperty("commlayertx"));
		assertEquals(new Integer(9), r2.getProperty("commlayerwait"));
		// 0x120 is the same protocol version that the raw clients further down send.
		assertEquals(new Integer(0x120), r2.getProperty("protvers"));
		assertTrue(c2.getTrafficReport().getBytesIn() > 0 && c2.getTrafficReport().getBytesOut() > 0);

		// the device closing its socket removes it
		mt1.stop();
		mt2.stop();
		assertTrue(happened("lost " + id1, 5000) && happened("lost " + id2, 5000));
		assertNull(DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id1)));
	}

	@Test
	public void otherVersionIsRefused() throws Exception {
		// Failures from earlier tests are still in the list, so only growth is checked. A failure
		// reported before any ID is known has a null id, and string concatenation turns that into
		// "failed null".
		int failures = count("failed null");
		// The device prints "version refused" when the server's one-byte answer to its version
		// message is 1.
		DeviceRun device = new DeviceRun("--version", "0x0200", "--id", "00000000-00000000-00409DFF-FF000103");
		assertTrue(device.printed("version refused", 5000), device.output());
		assertTrue(device.ended(5000));
		// Polls like happened, but waits for the count to grow, because "failed null" may already
		// be in the list.
		long end = System.currentTimeMillis() + 3000;
		while (count("failed null") == failures && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(count("failed null") > failures);
	}

	static int count(String event) {
		// Copies the list before counting, since iterating a synchronized list is not itself
		// synchronized while server threads keep adding to it.
		return Collections.frequency(new ArrayList(events), event);
	}

	/** An MT1 client speaking raw frames: [len:2][payload]. */
	static class RawMT1 {
		Socket socket;
		DataInputStream in;
		OutputStream out;

		/**
		 * Sends the MT1 version message for 0x120 and requires the one-byte answer 0, the accepted
		 * reply, before any test frame goes out.
		 */
		RawMT1() throws Exception {
			ServerFixture.start();
			socket = new Socket("127.0.0.1", ServerFixture.mtPort());
			// The 10 s read timeout makes a server that never answers fail the test instead of
			// hanging it.
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			out.write(new byte[] { 0, 4, 0, 0, 1, 0x20 });
			assertArrayEquals(new byte[] { 0 }, read());
		}

		void send(byte[] payload) throws Exception {
			byte[] frame = new byte[payload.length + 2];
			// The length is written big-endian, so a 2-byte payload gets the prefix 0, 2.
			ByteUtil.setMultiByte(frame, 0, 2, payload.length);
			System.arraycopy(payload, 0, frame, 2, payload.length);
			out.write(frame);
		}

		byte[] read() throws Exception {
			// readUnsignedShort reads the same two-byte prefix, so lengths up to 65535 stay
			// positive.
			byte[] payload = new byte[in.readUnsignedShort()];
			in.readFully(payload);
			return payload;
		}
	}

	@Test
	public void shortDeviceIDFailsSecurityAndCloses() throws Exception {
		int failures = count("failed null");
		RawMT1 device = new RawMT1();
		device.send(new byte[] { (byte) 128, 0 });
		// The ID message carries only 3 bytes where the test below sends 129 followed by 16 ID
		// bytes, so security fails. The server then closes the socket, which read reports as -1.
		device.send(new byte[] { (byte) 129, 1, 2, 3 });
		assertEquals(-1, device.in.read());
		assertTrue(count("failed null") > failures);
	}

	@Test
	public void silentDeviceIsDroppedAfterKeepalives() throws Exception {
		String id = "00000000-00000000-00409DFF-FF000104";
		ServerFixture.start();
		Socket s = new Socket("127.0.0.1", ServerFixture.mtPort());
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		out.write(new byte[] { 0, 4, 0, 4, 0, 0, 0, 2, 0, 32, 0, 2, 0, 1, 0, 33, 0, 2, 0, 1, 0, 34, 0, 2, 0, 2 });
		// Only the top 16 bits of the first four reply bytes are checked. They must be 16, the
		// same leading bytes 0, 0x10 that TransportServerTest expects in reply to the version
		// request.
		assertEquals(16, in.readInt() >> 16);
		byte[] idBytes = new DeviceID(id).getBytes();
		// 129 followed by all 16 ID bytes, the full-length form of the message the short-ID test
		// cuts down.
		byte[] idMessage = new byte[17];
		idMessage[0] = (byte) 129;
		System.arraycopy(idBytes, 0, idMessage, 1, 16);
		ConnectionReportMessage report = new ConnectionReportMessage(0x120);
		report.setDeviceType(ConnectionReportMessage.DEVICE_TYPE_DEVSIM);
		report.setIPAddress(new IPAddress("127.0.0.1"));
		report.setConnectionType(ConnectionReportMessage.CONNECTION_TYPE_ETHERNET);
		report.setEthernetMacAddress(new EtherAddress("00:40:9D:00:01:04"));
		byte[] r = report.getMessage();
		// Laid out as DeviceStandIn builds it: byte 0 is the encryption type (0 from the array
		// default), then 0, then subchannel 0xFFFF, then 5 before the report bytes.
		byte[] reportMessage = new byte[5 + r.length];
		reportMessage[1] = 0;
		reportMessage[2] = (byte) 0xFF;
		reportMessage[3] = (byte) 0xFF;
		reportMessage[4] = 5;
		System.arraycopy(r, 0, reportMessage, 5, r.length);
		// The frames a device sends, in order. First the four-byte version 0x120, then the
		// security messages including the ID. Then discovery: [encryption 0][4][length 0,1]['T']
		// and [0][5]. Last, two connection-control messages on subchannel 0xFFFF, the report and
		// the message 4.
		byte[][] messages = {
			{ 0, 0, 1, 0x20 }, { (byte) 128, 0 }, idMessage,
			{ (byte) 134, 0, 4, 'e', 'n', ':', 'x' },
			{ 0, 4, 0, 1, 'T' }, { 0, 5 }, reportMessage, { 0, 0, (byte) 0xFF, (byte) 0xFF, 4 } };
		for (int i = 0; i < messages.length; i++) {
			// Every message gets a 4-byte header of 0, 64 and its big-endian length, so the 4-byte
			// version message goes out as 0, 64, 0, 4 followed by its bytes.
			byte[] frame = new byte[messages[i].length + 4];
			frame[1] = 64;
			ByteUtil.setMultiByte(frame, 2, 2, messages[i].length);
			System.arraycopy(messages[i], 0, frame, 4, messages[i].length);
			out.write(frame);
		}
		EDPDeviceConnection c = DeviceRun.registered(id, 5000);
		assertNotNull(c);
		// The last assert compares against this count, showing that no further incoming bytes were
		// counted for the silent device.
		int in0 = c.getTrafficReport().getBytesIn();
		// the server sends keepalives (opcode 48) while it has nothing else to send
		long start = System.currentTimeMillis();
		int opcode;
		// Each frame is a two-byte opcode, a two-byte length and that many bytes. Frames are
		// skipped whole until the first keepalive arrives.
		do {
			opcode = in.readUnsignedShort();
			in.readFully(new byte[in.readUnsignedShort()]);
		}
		while (opcode != 48);
		// silent past rx x wait = 2 s: stopped, removed, lost told
		assertTrue(happened("lost " + id, 5000));
		// At least 1 s must pass from registration to loss, so the drop cannot have happened
		// immediately.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertNull(DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id)));
		assertEquals(in0, c.getTrafficReport().getBytesIn());
		s.close();
	}

	@Test
	public void mt2SkipsUnknownOpcodesAndFollowsAnAcceptedVersion1() throws Exception {
		ServerFixture.start();
		Socket s = new Socket("127.0.0.1", ServerFixture.mtPort());
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		// keepalive intervals, an opcode the server does not know, then the protocol version
		s.getOutputStream().write(new byte[] { 0, 4, 0, 4, 0, 0, 0, 2, 0, 32, 0, 2, 0, 30, 0, 33, 0, 2, 0, 30,
			0, 34, 0, 2, 0, 3, 0, 99, 0, 0, 0, 64, 0, 4, 0, 0, 1, 0x20 });
		// The same reply to the version request as in the test above, read as one int. The unknown
		// opcode 99 drew no frame before it.
		assertEquals(0x00100000, in.readInt());
		// Next comes a frame with opcode 64 carrying the single byte 0, the accepted answer that
		// the raw MT1 client also expects.
		assertArrayEquals(new byte[] { 0, 64, 0, 1, 0 }, in.readNBytes(5));
		s.close();
		// a version request for version 1 is followed by MT1 frames
		s = new Socket("127.0.0.1", ServerFixture.mtPort());
		s.setSoTimeout(10000);
		in = new DataInputStream(s.getInputStream());
		s.getOutputStream().write(new byte[] { 0, 4, 0, 4, 0, 0, 0, 1, 0, 4, 0, 0, 1, 0x20 });
		assertEquals(0x00100000, in.readInt());
		// After a request for version 1, the answer already comes as an MT1 frame: length 0, 1,
		// then byte 0.
		assertArrayEquals(new byte[] { 0, 1, 0 }, in.readNBytes(3));
		s.close();
	}

	@Test
	public void keepaliveTimersRestartedAtOnceRunOnOneThread() throws Exception {
		TransportTimersHandler timers = TransportTimersHandler.getInstance();
		// A stop followed at once by restart must not leave an old timer thread running beside the
		// new one. The 500 ms sleep gives a thread that is ending time to finish.
		timers.stop();
		timers.restart();
		Thread.sleep(500);
		int running = 0;
		// Threads are matched by name only, so every thread called KeepAliveTimers counts.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("KeepAliveTimers")) running++;
		}
		assertEquals(1, running);
	}

	@Test
	public void overloadedServerRejectsWithTheOverloadReply() throws Exception {
		String id = "00000000-00000000-00409DFF-FF000105";
		DeviceRun device = new DeviceRun("--id", id);
		assertNotNull(DeviceRun.registered(id, 5000));
		// With one device registered, a limit of 1 makes the server full for the next sockets. The
		// finally block clears the property and stops the device so later tests see a normal
		// server.
		System.setProperty("server.max.connections", "1");
		try {
			// Each first frame gets the overload answer in its own transport's form. The MT2
			// version request gets 0, 0x12, 0, 0, where TransportServerTest sees 0, 0x10, 0, 0.
			// The MT1 message for 0x110 gets a one-byte frame of 2, which the device reads as
			// "overloaded". The message for 0x100 gets nothing.
			assertArrayEquals(new byte[] { 0, 0x12, 0, 0 }, rejectedReply(new byte[] { 0, 4, 0, 4, 0, 0, 0, 2 }, 4));
			assertArrayEquals(new byte[] { 0, 1, 2 }, rejectedReply(new byte[] { 0, 4, 0, 0, 1, 0x10 }, 3));
			assertArrayEquals(new byte[0], rejectedReply(new byte[] { 0, 4, 0, 0, 1, 0 }, 0));
		}
		finally {
			System.clearProperty("server.max.connections");
			device.stop();
		}
	}

	/**
	 * The server answers a rejected socket only when its first bytes are there when it looks, so
	 * an empty answer is tried again a few times.
	 */
	static byte[] rejectedReply(byte[] first, int length) throws Exception {
		// Reads up to length + 1 bytes, so a reply longer than expected shows up in the comparison
		// instead of being cut off. readNBytes stops early at end of stream.
		byte[] reply = new byte[0];
		for (int i = 0; i < 20 && reply.length == 0; i++) {
			Socket s = new Socket("127.0.0.1", ServerFixture.mtPort());
			s.getOutputStream().write(first);
			s.setSoTimeout(5000);
			reply = new DataInputStream(s.getInputStream()).readNBytes(length + 1);
			s.close();
		}
		return reply;
	}
}
