package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.SecuritySchemeSource;
import net.syralia.edp.common.SecuritySettings;
import net.syralia.protocol.common.ConnectionException;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.server.DeviceConnectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Crypto ID verification (scheme 1), encrypted payloads and server-initiated (AIC) connections,
 * against the device stand-in.
 */
public class CryptoAndAICTest {

	/**
	 * A prefix only; every test appends two more characters to form a full device ID.
	 */
	static final String ID = "00000000-00000000-00409DFF-FF0006";

	@AfterEach
	public void restoreSource() {
		// The scheme source is static on DeviceProtocolFactory, so a source left here by require
		// would change the security demanded of the next test's devices.
		DeviceProtocolFactory.setSecuritySchemeSource(new DefaultSecuritySource());
	}

	/** The caller's source requires ID verification auth and discovery/message passing scheme. */
	static void require(final int auth, final int scheme) {
		// The same settings are returned for every destination URL; the scheme byte is passed
		// twice, once for discovery and once for message passing.
		DeviceProtocolFactory.setSecuritySchemeSource(new SecuritySchemeSource() {
			public SecuritySchemeSettings getSecuritySchemeSettings(URL destination) {
				return new SecuritySettings((byte) auth, (byte) scheme, (byte) scheme);
			}
		});
	}

	static int failures() {
		int n = 0;
		// Counts over a copy of the shared list, so entries added during the count are not seen.
		for (Iterator i = new ArrayList(MTSessionTest.events).iterator(); i.hasNext();) {
			n += ((String) i.next()).startsWith("failed") ? 1 : 0;
		}
		return n;
	}

	/** Runs the stand-in as device id, which must end unregistered with listeners told of the failure. */
	static String refused(String id, String... args) throws Exception {
		// A baseline, because failures from earlier tests stay in the shared list; the test then
		// looks for an increase rather than for a fixed count.
		int failures = failures();
		// The caller's options come first and "--id id" is added at the end, so two options become
		// four entries.
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "--id";
		all[args.length + 1] = id;
		DeviceRun device = new DeviceRun(all);
		assertTrue(device.ended(10000), device.output());
		long end = System.currentTimeMillis() + 3000;
		while (failures() == failures && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(failures() > failures, device.output());
		assertNull(DeviceConnectionManager.getInstance().getDeviceConnection(new DeviceID(id)));
		return device.output();
	}

	@Test
	public void deviceWithTheRightSecretIsRegistered() throws Exception {
		require(1, 0);
		DeviceRun device = new DeviceRun("--scheme", "1", "--secret", "test-secret", "--id", ID + "01");
		try {
			DeviceProtocol c = (DeviceProtocol) DeviceRun.registered(ID + "01", 5000);
			assertNotNull(c, device.output());
			// Authentication 1 with a 16-byte key, the cap that applies when no larger maximum is
			// configured.
			assertEquals(1, c.getSecurityLayer().getUsedAuthentication());
			assertEquals(16, c.getSecurityLayer().getKeySize());
		}
		finally {
			device.stop();
		}
	}

	@Test
	public void wrongSecretFailsAndIsNeverRegistered() throws Exception {
		// the device finds the server's response wrong and answers with the failure
		assertTrue(refused(ID + "02", "--scheme", "1", "--secret", "wrong").contains("security failed"));

		// a final response made without the key fails security, and the server closes
		MTSessionTest.RawMT1 raw = new MTSessionTest.RawMT1();
		raw.send(new byte[] { (byte) 128, 1, 16 });
		byte[] message = new byte[33];
		message[0] = (byte) 129;
		System.arraycopy(new DeviceID(ID + "03").getBytes(), 0, message, 1, 16);
		raw.send(Arrays.copyOf(message, 17));
		message[0] = (byte) 130;
		raw.send(message);
		// The server answers the 33-byte message with type 131; the zero-filled message that
		// follows draws no answer, and the server closes the stream.
		assertEquals((byte) 131, raw.read()[0]);
		message[0] = (byte) 132;
		raw.send(message);
		assertEquals(-1, raw.in.read());
		raw.socket.close();
	}

	@Test
	public void schemeMismatchAndOversizedKeyGetTheFailureReply() throws Exception {
		require(1, 0);
		assertTrue(refused(ID + "04", "--scheme", "0").contains("security reply 0x85"));
		// license.maxkeysize is unset, so keys are capped at 16 bytes
		String out = refused(ID + "05", "--scheme", "1", "--secret", "test-secret", "--key-size", "32");
		assertTrue(out.contains("form asks a key of 32 bytes") && out.contains("security reply 0x85"), out);
	}

	@Test
	public void encryptedPayloadsArriveIntactBothWays() throws Exception {
		for (int type = 1; type <= 2; type++) {
			require(1, type);
			String id = ID + "1" + type;
			DeviceRun device = new DeviceRun("--scheme", "1", "--secret", "test-secret", "--enc", "" + type, "--id", id);
			try {
				EDPDeviceConnection c = DeviceRun.registered(id, 5000);
				assertNotNull(c, device.output());
				LoopBackFacility loop = (LoopBackFacility) c.getFacility("Facility_DLOOP");
				loop.write(("payload of type " + type).getBytes());
				// Polls up to 5 seconds for the loopback echo before reading it, so read does not
				// run before the reply has arrived.
				long end = System.currentTimeMillis() + 5000;
				while (!loop.messageAvailable() && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
				assertTrue(loop.messageAvailable(), device.output());
				assertEquals("payload of type " + type, new String(loop.read()));
			}
			finally {
				device.stop();
			}
		}
	}

	@Test
	public void corruptedAndWrongSchemePayloadsAreRefused() throws Exception {
		require(1, 1);
		String out = refused(ID + "21", "--scheme", "1", "--secret", "test-secret", "--enc", "1", "--corrupt");
		assertTrue(out.contains("security reply 0x70"), out);
		// facility traffic in clear where the source asks scheme 1: SecurityEnforcer refuses it
		out = refused(ID + "22", "--scheme", "1", "--secret", "test-secret", "--discovery-scheme", "1");
		assertTrue(out.contains("security reply 0x72"), out);
	}

	/**
	 * The address and port that connectImpl dials, plus the device ID the device is expected to
	 * report.
	 */
	static ConnectionProperties properties(int port, String id) throws Exception {
		ConnectionProperties cp = new ConnectionProperties();
		cp.setInetAddress(InetAddress.getByName("127.0.0.1"));
		cp.setPort(port);
		cp.setDeviceIdentifier(new DeviceID(id));
		cp.setURL("en://aic.test/");
		return cp;
	}

	@Test
	public void serverDialsTheListeningDevice() throws Exception {
		// Listener events are recorded in order, so each dial can be checked for exactly one
		// completion and no failure.
		final List events = Collections.synchronizedList(new ArrayList());
		MTConnectionMechanism mechanism = new MTConnectionMechanism();
		mechanism.setConnectionStateListener(new ConnectionStateListener() {
			public void connectionFailed(DeviceIdentifier id) {
				events.add("failed " + id);
			}
			public void connectionComplete(DeviceIdentifier id) {
				events.add("complete " + id);
			}
		});
		for (int scheme = 0; scheme <= 1; scheme++) {
			String id = ID + "3" + scheme;
			DeviceRun device = new DeviceRun("--listen", "0", "--scheme", "" + scheme, "--secret", "test-secret", "--id", id);
			try {
				assertTrue(device.printed("listening on port ", 5000));
				int port = Integer.parseInt(device.output().replaceAll("(?s).*listening on port (\\d+).*", "$1"));
				mechanism.connectImpl(properties(port, id));
				assertNotNull(DeviceRun.registered(id, 5000), device.output());
				assertTrue(device.output().contains("device ID received: " + id));
				assertEquals(Arrays.asList(new String[] { "complete " + id }), events);
				// Cleared so that the next scheme's check sees only its own event.
				events.clear();
			}
			finally {
				device.stop();
			}
		}

		// Binding to port 0 and closing at once gives a port with nothing listening, so dialling
		// it must throw ConnectionException.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertThrows(ConnectionException.class, () -> mechanism.connectImpl(properties(closed.getLocalPort(), ID + "32")));
	}
}
