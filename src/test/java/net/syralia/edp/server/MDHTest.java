package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MDH, the HTTP tunnel, through the HTTP listener TransportServer starts.
 */
public class MDHTest {

	/**
	 * A prefix only; tests append two more characters to form a device ID.
	 */
	static final String ID = "00000000-00000000-00409DFF-FF0007";
	/**
	 * The first tunnel message the tests send; the tx poll answers it with the single byte 0.
	 */
	static final byte[] VERSION = { 0, 0, 1, 0x20 };

	static class Reply {
		/**
		 * Stays -1 when the server closes without a status line.
		 */
		int status = -1;
		byte[] body = new byte[0];
	}

	/** One request on its own socket; status -1 when the server closes without an answer. */
	static Reply http(int port, String method, String target, String protocol, String headers, byte[] body) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			// A 10-second read timeout makes a hung server fail the test rather than block it.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			// Content-Length is always sent, and is 0 when there is no body.
			out.write((method + " " + target + " " + protocol + "\r\nHost: 127.0.0.1\r\n" + headers
				+ "Content-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n").getBytes());
			if (body != null) {
				out.write(body);
			}
			InputStream in = s.getInputStream();
			Reply r = new Reply();
			String line = readLine(in);
			// readLine returns an empty string at end of stream, meaning the server closed without
			// answering.
			if (line.length() == 0) {
				return r;
			}
			// The second space-separated token; "HTTP/1.1 204 No Content" gives 204.
			r.status = Integer.parseInt(line.split(" ")[1]);
			int length = 0;
			while ((line = readLine(in)).length() > 0) {
				if (line.toLowerCase().startsWith("content-length:")) {
					// "content-length:" has 15 characters, so the number starts at index 15.
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			// A reply without Content-Length leaves the body empty.
			r.body = in.readNBytes(length);
			return r;
		}
		finally {
			s.close();
		}
	}

	static String readLine(InputStream in) throws Exception {
		StringBuffer line = new StringBuffer();
		int c;
		// Stops at LF or at end of stream and drops CR; each byte is taken as one char.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	static Reply get(String target) throws Exception {
		return http(ServerFixture.mdhPort(), "GET", target, "HTTP/1.1", "", null);
	}

	static Reply post(String target, String type, byte[] body) throws Exception {
		return http(ServerFixture.mdhPort(), "POST", target, "HTTP/1.1", "Content-Type: " + type + "\r\n", body);
	}

	static String req(String query) throws Exception {
		String id = new String(get("/mdh/req" + query).body);
		// A req with keepalive intervals answers the id followed by K, which is removed here.
		return id.endsWith("K") ? id.substring(0, id.length() - 1) : id;
	}

	static boolean gone(String id, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms, then checks once more after the loop, so the result reflects the
		// deadline.
		while (DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id)) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id)) == null;
	}

	static boolean dropped(String mdhId, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (MDHConnections.getInstance().getConnection(mdhId) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return MDHConnections.getInstance().getConnection(mdhId) == null;
	}

	@BeforeAll
	static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void standInRegistersOverMDHAndLeavesOnClose() throws Exception {
		String port = "" + ServerFixture.mdhPort();
		DeviceRun plain = new DeviceRun("--transport", "mdh", "--port", port, "--rx", "0", "--id", ID + "01");
		DeviceRun ka = new DeviceRun("--transport", "mdh", "--port", port, "--rx", "1", "--tx", "1", "--wait", "2", "--id", ID + "02");
		try {
			EDPDeviceConnection c1 = DeviceRun.registered(ID + "01", 5000);
			EDPDeviceConnection c2 = DeviceRun.registered(ID + "02", 5000);
			assertNotNull(c1, plain.output());
			assertNotNull(c2, ka.output());
			ConnectionReport r1 = c1.getConnectionReport();
			assertEquals("MDH", r1.getProperty("commlayername"));
			assertEquals(new Integer(0), r1.getProperty("commlayerrx"));
			assertEquals(new Integer(1), c2.getConnectionReport().getProperty("commlayerrx"));
			// past rx x wait, kept alive by its keepalives and by the server's empty answers to its polls
			Thread.sleep(3000);
			// The same connection object, so the device was never dropped and registered again.
			assertSame(c2, DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(ID + "02")));
		}
		finally {
			plain.stop();
			ka.stop();
		}
		assertTrue(gone(ID + "01", 5000) && gone(ID + "02", 5000));
	}

	@Test
	public void reqAnswersTheIdAsTextOrXml() throws Exception {
		String id = new String(get("/mdh/req").body);
		// Without intervals the id is lowercase hex with no K, and the connection has no
		// keepalives.
		assertTrue(id.matches("[0-9a-f]+"), id);
		assertFalse(MDHConnections.getInstance().getConnection(id).hasKeepAlives());
		// The /sda/servlet path is answered too; the given wait and tx interval are stored on the
		// connection.
		String k = new String(get("/sda/servlet/req?rx-intv=5&tx-intv=6&wait=3").body);
		assertTrue(k.endsWith("K"), k);
		MDHConnection c = MDHConnections.getInstance().getConnection(k.substring(0, k.length() - 1));
		assertEquals(3, c.getKeepAliveWait());
		assertEquals(6, c.getKeepAliveTx());
		// The configured address appears as the ip element of the XML answer.
		System.setProperty("mdh.server.ipaddr", "10.0.0.7");
		try {
			String xml = new String(get("/mdh/req?xml=1&rx-intv=5&tx-intv=5").body);
			assertTrue(xml.matches("<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?><r><xml>1</xml><id>[0-9a-f]+</id><k/><ip>10.0.0.7</ip></r>"), xml);
			get("/mdh/close?id=" + xml.replaceAll(".*<id>|</id>.*", ""));
		}
		finally {
			System.clearProperty("mdh.server.ipaddr");
		}
		get("/mdh/close?id=" + id);
		get("/mdh/close?id=" + c.getID());
	}

	@Test
	public void sequenceNumbersAndKeepalives() throws Exception {
		// A 1-second tx interval, so an empty poll answer takes about a second.
		String id = req("?rx-intv=5&tx-intv=1&wait=2");
		// an rx seq before the current one is a duplicate: answered, not passed on, so the poll gets
		// no version reply and is answered empty after the tx interval
		assertEquals(200, post("/mdh/rx?id=" + id + "&seq=-1", "application/x-mdh", VERSION).status);
		long start = System.currentTimeMillis();
		assertEquals(204, get("/mdh/tx?id=" + id + "&seq=0").status);
		// The empty 204 must take at least 900 ms, which shows it waited out the tx interval.
		assertTrue(System.currentTimeMillis() - start >= 900);
		// the version message, base64 in a form body
		assertEquals(200, post("/mdh/rx?id=" + id + "&seq=0", "application/x-www-form-urlencoded", Base64.getEncoder().encode(VERSION)).status);
		assertArrayEquals(new byte[] { 0 }, get("/mdh/tx?id=" + id + "&seq=0").body);
		// the same tx seq again: the last message again
		assertArrayEquals(new byte[] { 0 }, get("/mdh/tx?id=" + id + "&seq=0").body);
		// an rx keepalive has no seq
		assertEquals(204, get("/mdh/rx?id=" + id).status);
		// stale tx seq: the request is closed unanswered, the connection stays
		assertEquals(-1, get("/mdh/tx?id=" + id + "&seq=-3").status);
		// The stale request was closed without an answer, but the connection is still registered.
		assertNotNull(MDHConnections.getInstance().getConnection(id));
		// an rx seq past the expected one: messages lost, the connection aborted
		assertEquals(400, post("/mdh/rx?id=" + id + "&seq=3", "application/x-mdh", VERSION).status);
		// Expected rx seq was 1 here, so seq 3 means lost messages.
		assertTrue(dropped(id, 2000));
		// and a tx seq past the next one
		id = req("?rx-intv=5&tx-intv=1");
		// The next tx seq is 0, so 2 is past it.
		assertEquals(400, get("/mdh/tx?id=" + id + "&seq=2").status);
		assertTrue(dropped(id, 2000));
	}

	@Test
	public void connectionSilentPastRxTimesWaitIsDropped() throws Exception {
		long start = System.currentTimeMillis();
		// rx 1 times wait 2 gives about 2 seconds of allowed silence before the connection is
		// dropped.
		String id = req("?rx-intv=1&tx-intv=1&wait=2");
		assertNotNull(MDHConnections.getInstance().getConnection(id));
		assertTrue(dropped(id, 5000));
		assertTrue(System.currentTimeMillis() - start >= 1900);
	}

	@Test
	public void badRequestsAnswer400Or415() throws Exception {
		// A missing tx-intv and a non-numeric interval both get 400, as does any unknown id; an
		// unknown request type gets 415.
		assertEquals(400, get("/mdh/req?rx-intv=5").status);
		assertEquals(400, get("/mdh/req?rx-intv=x&tx-intv=5").status);
		assertEquals(400, get("/mdh/close?id=none").status);
		assertEquals(400, get("/mdh/tx?id=none").status);
		assertEquals(400, post("/mdh/rx?id=none", "application/x-mdh", VERSION).status);
		assertEquals(415, get("/mdh/other?id=none").status);
	}

	@Test
	public void persistenceFollowsHttpVersionAndConnectionHeader() throws Exception {
		int port = ServerFixture.mdhPort();
		// HTTP/1.1 is persistent by default; HTTP/1.0, or Connection: close, is not.
		String[] ids = {
			new String(http(port, "GET", "/mdh/req", "HTTP/1.1", "", null).body),
			new String(http(port, "GET", "/mdh/req", "HTTP/1.0", "", null).body),
			new String(http(port, "GET", "/mdh/req", "HTTP/1.1", "Connection: close\r\n", null).body) };
		assertTrue(MDHConnections.getInstance().getConnection(ids[0]).isPersistentConnection());
		assertFalse(MDHConnections.getInstance().getConnection(ids[1]).isPersistentConnection());
		assertFalse(MDHConnections.getInstance().getConnection(ids[2]).isPersistentConnection());
		// each rx decides anew
		http(port, "POST", "/mdh/rx?id=" + ids[0], "HTTP/1.0", "Content-Type: application/x-mdh\r\n", VERSION);
		// An HTTP/1.0 rx turns off persistence on a connection first opened with HTTP/1.1.
		assertFalse(MDHConnections.getInstance().getConnection(ids[0]).isPersistentConnection());
		for (int i = 0; i < ids.length; i++) {
			get("/mdh/close?id=" + ids[i]);
		}
	}

	@Test
	public void reqGets503AtTheConnectionLimit() throws Exception {
		// connections are opened up to the limit, whatever other tests left counted
		List ids = new ArrayList();
		// A limit of 8; the loop opens connections until a req fails, so connections left by other
		// tests are counted in.
		System.setProperty("server.max.connections", "8");
		try {
			Reply r;
			while ((r = get("/mdh/req?rx-intv=5&tx-intv=5")).status == 200) {
				ids.add(new String(r.body).replace("K", ""));
			}
			assertEquals(503, r.status);
			// a close of an unknown id leaves the count alone, an aborted connection leaves it
			get("/mdh/close?id=none");
			// Closing an unknown id frees no slot.
			assertEquals(503, get("/mdh/req").status);
			String aborted = (String) ids.remove(0);
			get("/mdh/tx?id=" + aborted + "&seq=5");
			assertTrue(dropped(aborted, 2000));
			r = get("/mdh/req");
			assertEquals(200, r.status);
			ids.add(new String(r.body));
			// The one freed slot has been taken again, so the limit holds.
			assertEquals(503, get("/mdh/req").status);
		}
		finally {
			// Clears the limit and closes every connection opened here, so later tests start below
			// the limit.
			System.clearProperty("server.max.connections");
			for (int i = 0; i < ids.size(); i++) {
				get("/mdh/close?id=" + ids.get(i));
			}
		}
	}
}
