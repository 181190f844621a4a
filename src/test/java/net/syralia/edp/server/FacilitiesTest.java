package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.syralia.edp.common.rci.RCIConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The facilities an application gets from a connected device, used against the device stand-in.
 */
public class FacilitiesTest {

	static final String ID = "00000000-00000000-00409DFF-FF000801";
	/**
	 * Shared by all tests, so a test that changes facility settings must restore them.
	 */
	static DeviceRun device;
	static EDPDeviceConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		device = connect(ID);
		// One second is enough because connect has already waited for registration.
		connection = DeviceRun.registered(ID, 1000);
	}

	@AfterAll
	static void disconnect() throws Exception {
		device.stop();
	}

	/** Connects a stand-in with RCI tracing on, blocks of 300 bytes and a 2048-byte file system. */
	static DeviceRun connect(String id, String... args) throws Exception {
		// setProperty returns the previous value, which is kept so the finally block can restore
		// it.
		String trace = System.setProperty("server.trace.rci", "true");
		String chunk = System.setProperty("config.download.chunksize", "300");
		try {
			List all = new ArrayList(Arrays.asList(args));
			// The caller's options come first; the ID and the 2048-byte file system size are
			// always appended.
			all.addAll(Arrays.asList("--id", id, "--fs-size", "2048"));
			DeviceRun run = new DeviceRun((String[]) all.toArray(new String[0]));
			assertNotNull(DeviceRun.registered(id, 5000), run.output());
			// the probe follows the RCI capability, so the server has had both
			assertTrue(run.printed("loopback returned", 5000), run.output());
			return run;
		}
		finally {
			restore("server.trace.rci", trace);
			restore("config.download.chunksize", chunk);
		}
	}

	static void restore(String name, String value) {
		// A null previous value means the property was unset, and System.setProperty rejects a
		// null value, so the property is cleared instead.
		if (value == null) System.clearProperty(name);
		else System.setProperty(name, value);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 250 polls of 20 ms, about 5 seconds.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void rciRepliesAreComputedFromRequests() {
		RCIFacility rci = (RCIFacility) connection.getFacility("Facility_RCI");
		rci.sendRequest("<query/>".getBytes());
		RCIReply reply = (RCIReply) rci.read();
		assertEquals("<rci_reply><query/></rci_reply>", new String(reply.getData()));
		assertEquals(0, reply.getResponseCode());

		// random letters stay over 1500 bytes when deflated: several packets each way
		byte[] big = new byte[6000];
		// A fixed seed gives the same 6000 letters on every run.
		Random random = new Random(8);
		for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + random.nextInt(26));
		rci.sendRequest(big);
		// A longer timeout, since the reply spans several packets.
		reply = (RCIReply) rci.read(5000);
		assertEquals("<rci_reply>" + new String(big) + "</rci_reply>", new String(reply.getData()));
	}

	@Test
	public void rciClientErrorCompletesThePendingReplyAndTimeoutGivesNull() {
		RCIFacility rci = (RCIFacility) connection.getFacility("Facility_RCI");
		rci.sendRequest("<before/>".getBytes());
		// The normal round trip first leaves no earlier reply pending before the empty request.
		assertNotNull(rci.read(5000));
		rci.sendRequest(new byte[0]);
		RCIReply reply = (RCIReply) rci.read(5000);
		assertEquals(RCIConstants.ERR_FATAL, reply.getResponseCode());
		assertNull(reply.getData());
		// Nothing is pending any more, so the 300 ms read times out and returns null.
		assertNull(rci.read(300));
	}

	/** What the server logged while a request went out and its reply came back. */
	static String traced(RCIFacility rci, String request) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures the server's RCI trace on System.err; the finally block restores the stream
		// even when the assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			rci.sendRequest(request.getBytes());
			assertEquals("<rci_reply>" + request + "</rci_reply>", new String(((RCIReply) rci.read(5000)).getData()));
		}
		finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void rciTraceShowsZlibOnlyWhenBothSidesListIt() throws Exception {
		RCIFacility rci = (RCIFacility) connection.getFacility("Facility_RCI");
		String log = traced(rci, "<a/>");
		assertTrue(log.contains("RCI transmitted:\n0000  01 FF") && log.contains("RCI received:\n0000  04 FF"), log);
		rci.disableCompression();
		try {
			assertTrue(traced(rci, "<b/>").contains("RCI transmitted:\n0000  01 00"));
		}
		finally {
			// Re-enabled so that later tests on the shared connection get compression as before.
			rci.enableCompression();
		}

		String id = "00000000-00000000-00409DFF-FF000802";
		DeviceRun plain = connect(id, "--no-compression");
		try {
			rci = (RCIFacility) DeviceRun.registered(id, 1000).getFacility("Facility_RCI");
			log = traced(rci, "<c/>");
			assertTrue(log.contains("RCI transmitted:\n0000  01 00") && log.contains("RCI received:\n0000  04 00"), log);
		}
		finally {
			plain.stop();
		}
	}

	@Test
	public void pioPinsAreReadWrittenAndAlerted() throws Exception {
		PIO pio = (PIO) connection.getFacility("Facility_PIO");
		final AtomicInteger alerts = new AtomicInteger();
		pio.setPIOPinChangeAlertListener(new PIOPinChangeAlertListener() {
			public void pinChanged(PIO p) {
				alerts.incrementAndGet();
			}
		});
		boolean[] all = new boolean[16];
		Arrays.fill(all, true);
		boolean[] values = new boolean[16];
		// All 16 pins are selected; pins 0, 9 and 15 are set high and the rest low.
		values[0] = values[9] = values[15] = true;
		pio.writePins(all, values);
		waitFor(() -> alerts.get() > 0);
		// A single write must raise exactly one change alert.
		assertEquals(1, alerts.get());
		assertArrayEquals(values, pio.readPins(all));
		// A 12-entry mask does not match the 16 pins, and the read answers null.
		assertNull(pio.readPins(new boolean[12]));
		// an interrupted wait answers null too
		Thread.currentThread().interrupt();
		assertNull(pio.readPins(all));
	}

	@Test
	public void configurationImageIsWrittenInBlocksAndReadBack() throws Exception {
		final Configuration cfg = (Configuration) connection.getFacility("Facility_CFG");
		final List statuses = Collections.synchronizedList(new ArrayList());
		cfg.setMessageListener(new FacilityMessageListener() {
			public void messageReceived(Facility f) {
				statuses.add(Integer.valueOf(cfg.getStatus()));
			}
		});
		byte[] image = new byte[1000];
		new Random(8).nextBytes(image);
		cfg.writeFileSystem(image);
		// Each transfer gives exactly two status notifications: in progress, then the outcome.
		waitFor(() -> statuses.size() == 2);
		assertEquals(Arrays.asList(Configuration.STATUS_WRITE_IN_PROGRESS, Configuration.STATUS_SUCCEEDED), statuses);
		assertTrue(device.printed("block of 100 bytes at 900, status 0", 1000), device.output());

		statuses.clear();
		cfg.readFileSystem();
		waitFor(() -> statuses.size() == 2);
		assertEquals(Arrays.asList(Configuration.STATUS_READ_IN_PROGRESS, Configuration.STATUS_SUCCEEDED), statuses);
		assertArrayEquals(image, cfg.getImage());

		// the stand-in's file system holds 2048 bytes
		statuses.clear();
		// 3000 bytes exceed the 2048-byte file system, so the write ends with a failed block.
		cfg.writeFileSystem(new byte[3000]);
		waitFor(() -> statuses.size() == 2);
		assertEquals(Arrays.asList(Configuration.STATUS_WRITE_IN_PROGRESS, Configuration.STATUS_WRITE_BLOCK_FAILED), statuses);
	}

	@Test
	public void loggingSendsLinesWhileEnabled() throws Exception {
		Logging logging = (Logging) connection.getFacility("Facility_LOG");
		final AtomicInteger heard = new AtomicInteger();
		logging.setLoggingListener(new LoggingListener() {
			public void receivedLog() {
				heard.incrementAndGet();
			}
		});
		logging.enable();
		assertEquals("log line 1 from " + ID, new String(logging.read()));
		assertEquals("log line 2 from " + ID, new String(logging.read()));
		logging.disable();
		// 300 ms lets lines already sent arrive; the count must then hold still for a further 1.5
		// seconds.
		Thread.sleep(300);
		int count = heard.get();
		assertTrue(count >= 2);
		Thread.sleep(1500);
		assertEquals(count, heard.get());
	}

	@Test
	public void loopbackReturnsWhatTheDeviceSent() throws Exception {
		// A 1 ms wait is enough, since connect already waited for this text.
		assertTrue(device.printed("loopback returned 14 bytes: loopback probe", 1), device.output());
	}

	@Test
	public void messageFacilitiesCarryMessagesBothWays() throws Exception {
		List names = new ArrayList(Arrays.asList("Facility_DLOOP", "Facility_MP", "Facility_DDI"));
		// FAC_TS holds further facility names, and each is used as a LoopBackFacility like the
		// three above.
		names.addAll(Arrays.asList(EDPDeviceConnection.FAC_TS));
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			LoopBackFacility facility = (LoopBackFacility) connection.getFacility(name);
			final AtomicInteger heard = new AtomicInteger();
			facility.setMessageListener(new FacilityMessageListener() {
				public void messageReceived(Facility f) {
					heard.incrementAndGet();
				}
			});
			facility.write(("to " + name).getBytes());
			assertEquals("to " + name, new String(facility.read()));
			waitFor(() -> heard.get() > 0);
			// A fresh listener per facility, so each write must notify exactly once.
			assertEquals(1, heard.get(), name);
		}
	}
}
