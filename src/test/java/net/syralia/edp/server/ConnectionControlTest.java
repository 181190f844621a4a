/*
 * Starts the server fixture once and runs real device connections through it. Most tests start a
 * DeviceRun with its own ID suffix, wait for DeviceRun.registered to return the server's
 * EDPDeviceConnection, act on it or on the DeviceConnectionManager singleton, and check the
 * device's printed output and the events list. LISTENER and a connection-state listener append
 * "new", "lost" and "failed" with the ID to events; happened polls that list and of filters it per
 * device. hold lets one test freeze a device's receive thread inside newConnection. The two stop
 * tests run last because stopping the manager replaces it.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Connection control and the management of connected devices, on stand-ins connected over MT.
 * The stop() test runs last: DeviceConnectionManager.stop() drops the manager and its listeners.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ConnectionControlTest {

	/**
	 * Each test appends its own two characters, so the events of one device are never mixed with
	 * another's.
	 */
	static final String ID = "00000000-00000000-00409DFF-FF0005";
	/**
	 * Written from server threads. Readers copy it before counting or iterating, so they never
	 * walk the live list while it grows.
	 */
	static final List events = Collections.synchronizedList(new ArrayList());
	/** While set, newConnection of the device holdID waits on it: its receive thread reads nothing. */
	static volatile CountDownLatch hold;
	static String holdID;

	static final DeviceConnectionListener LISTENER = new DeviceConnectionListener() {
		public void newConnection(DeviceIdentifier id) {
			events.add("new " + id);
			// Reads hold once into a local, so resetting it to null during the call cannot turn
			// the check and the await into different latches.
			CountDownLatch h = hold;
			if (h != null && id.toString().equals(holdID)) {
				try {
					// The wait ends after 10 seconds even if no test counts the latch down.
					h.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
				}
			}
		}
		public void lostConnection(DeviceIdentifier id) {
			events.add("lost " + id);
		}
	};

	@BeforeAll
	static void listen() throws Exception {
		ServerFixture.start();
		DeviceConnectionManager.getInstance().addConnectionListener(LISTENER);
		DeviceProtocolFactory.addConnectionStateListener(new ConnectionStateListener() {
			public void connectionFailed(DeviceIdentifier id) {
				events.add("failed " + id);
			}
			public void connectionComplete(DeviceIdentifier id) {
			}
		});
	}

	/**
	 * Polls every 20 ms for up to 5 seconds until event has occurred at least times times. The
	 * result comes from a final count, so an event that arrives at the deadline still counts.
	 */
	static boolean happened(String event, int times) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (Collections.frequency(new ArrayList(events), event) < times && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return Collections.frequency(new ArrayList(events), event) >= times;
	}

	/** @return the events of the device, in order */
	static List of(String id) {
		List list = new ArrayList();
		for (Iterator i = new ArrayList(events).iterator(); i.hasNext();) {
			String event = (String) i.next();
			if (event.endsWith(" " + id)) {
				list.add(event.substring(0, event.indexOf(' ')));
			}
		}
		return list;
	}

	/**
	 * Calls getInstance every time, because stopping the manager replaces the singleton (see
	 * stopDisconnectsAndShutsDownEveryDevice).
	 */
	static DeviceConnectionManager manager() {
		return DeviceConnectionManager.getInstance();
	}

	@Test
	public void disconnectClosesWithoutFailure() throws Exception {
		DeviceRun device = new DeviceRun("--id", ID + "01");
		EDPDeviceConnection c = DeviceRun.registered(ID + "01", 5000);
		c.disconnect();
		assertTrue(device.printed("disconnect received", 5000) && device.ended(5000), device.output());
		assertTrue(happened("lost " + ID + "01", 1));
		assertEquals(Arrays.asList(new String[] { "new", "lost" }), of(ID + "01"));
		// Closed from the server side, so it is not reported as closed by the device.
		assertTrue(c.closed() && !c.closedByDevice());
		assertNull(manager().getDeviceConnection(new DeviceID(ID + "01")));
	}

	@Test
	public void redirectSendsEveryURL() throws Exception {
		DeviceRun device = new DeviceRun("--transport", "mt1", "--id", ID + "02");
		EDPDeviceConnection c = DeviceRun.registered(ID + "02", 5000);
		c.redirect(Arrays.asList(new URL[] { new URL("en://one.example.com/"), new URL("en://two.example.com:3197/") }));
		// The device prints the URLs in the order given, separated by spaces.
		assertTrue(device.printed("redirect to en://one.example.com/ en://two.example.com:3197/", 5000), device.output());
		assertTrue(device.ended(5000) && happened("lost " + ID + "02", 1));
		assertEquals(Arrays.asList(new String[] { "new", "lost" }), of(ID + "02"));
	}

	@Test
	public void sameDeviceAgainReplacesItsStaleConnection() throws Exception {
		String id = ID + "03";
		DeviceRun first = new DeviceRun("--id", id);
		EDPDeviceConnection old = DeviceRun.registered(id, 5000);
		// A second device run with the same ID while the first is still registered.
		DeviceRun second = new DeviceRun("--transport", "mt1", "--id", id);
		try {
			assertTrue(happened("new " + id, 2), second.output());
			assertTrue(first.ended(5000), first.output());
			// The old connection is reported lost before the new one is reported, and the first
			// device has ended.
			assertEquals(Arrays.asList(new String[] { "new", "lost", "new" }), of(id));
			assertNotSame(old, manager().getDeviceConnection(new DeviceID(id)));
		}
		finally {
			// Stopping the second device is what produces the second "lost" checked after the
			// finally block.
			second.stop();
		}
		assertTrue(happened("lost " + id, 2));
	}

	@Test
	public void managerListsDevicesAndRefusesWhileNotAccepting() throws Exception {
		String id = ID + "04";
		String other = ID + "05";
		DeviceRun device = new DeviceRun("--id", id);
		EDPDeviceConnection c = DeviceRun.registered(id, 5000);
		DeviceConnectionManager m = manager();
		// A baseline, since devices of other tests may still be registered.
		int count = m.getNumberOfConnections();
		m.setLastConnectionLostListener(new DeviceConnectionListener() {
			public void newConnection(DeviceIdentifier connected) {
			}
			public void lostConnection(DeviceIdentifier lost) {
				events.add("last " + lost);
			}
		});
		try {
			assertSame(c, m.getDeviceConnection(new DeviceID(id)));
			List ids = new ArrayList();
			for (Iterator i = m.getDeviceIDs(); i.hasNext();) {
				ids.add(i.next());
			}
			assertTrue(ids.contains(new DeviceID(id)));
			// While not accepting, a new device is sent a disconnect and ends, and the count stays
			// the same.
			m.stopAcceptingConnections();
			DeviceRun refused = new DeviceRun("--id", other);
			assertTrue(refused.printed("disconnect received", 5000) && refused.ended(5000), refused.output());
			assertEquals(count, m.getNumberOfConnections());
			m.startAcceptingConnections();
			DeviceRun accepted = new DeviceRun("--id", other);
			assertNotNull(DeviceRun.registered(other, 5000));
			assertEquals(count + 1, m.getNumberOfConnections());
			accepted.stop();
			device.stop();
			assertTrue(happened("last " + id, 1) && happened("last " + other, 1));
			// For each device, the last-connection-lost listener is called after the connection
			// listeners have reported the loss.
			assertEquals(Arrays.asList(new String[] { "new", "lost", "last" }), of(id));
			assertEquals(Arrays.asList(new String[] { "new", "lost", "last" }), of(other));
		}
		finally {
			// Restores accepting and clears the listener, so later tests see neither change even
			// if an assertion failed.
			m.startAcceptingConnections();
			m.setLastConnectionLostListener(null);
		}
	}

	@Test
	public void forcedShutdownClosesAtOnce() throws Exception {
		DeviceRun device = new DeviceRun("--id", ID + "06");
		EDPDeviceConnection c = DeviceRun.registered(ID + "06", 5000);
		// Set only for the shutdownConnection call and cleared right after. The device must end
		// within 2 seconds.
		System.setProperty("server.force.connection.removal", "true");
		try {
			c.shutdownConnection();
		}
		finally {
			System.clearProperty("server.force.connection.removal");
		}
		assertTrue(device.ended(2000) && happened("lost " + ID + "06", 1), device.output());
	}

	@Test
	public void inactivityCheckerClosesTheIdleConnectionOnly() throws Exception {
		DeviceRun idle = new DeviceRun("--id", ID + "07");
		DeviceRun busy = new DeviceRun("--id", ID + "08");
		// Both properties stay set until the finally block, through both shutdownConnection calls
		// and the writes.
		System.setProperty("server.stop.inactive.connections", "true");
		System.setProperty("server.inactive.wait", "1000");
		try {
			EDPDeviceConnection i = DeviceRun.registered(ID + "07", 5000);
			EDPDeviceConnection b = DeviceRun.registered(ID + "08", 5000);
			i.shutdownConnection();
			b.shutdownConnection();
			LoopBackFacility loop = (LoopBackFacility) b.getFacility("Facility_DLOOP");
			// Writes one byte every 100 ms for about 4 seconds, four times the 1000 ms wait, so
			// only busy has traffic.
			for (int k = 0; k < 40; k++) {
				loop.write(new byte[] { 1 });
				Thread.sleep(100);
			}
			// After about 4 seconds, ended(1) barely waits: idle must already be gone while busy
			// is still registered.
			assertTrue(idle.ended(1) && happened("lost " + ID + "07", 1), idle.output());
			assertFalse(busy.ended(1));
			assertSame(b, manager().getDeviceConnection(new DeviceID(ID + "08")));
		}
		finally {
			System.clearProperty("server.stop.inactive.connections");
			System.clearProperty("server.inactive.wait");
			idle.stop();
			busy.stop();
		}
		// Busy's loss comes from idle.stop and busy.stop in the finally block.
		assertTrue(happened("lost " + ID + "08", 1));
	}

	@Test
	public void writeErrorRemovesTheDevice() throws Exception {
		String id = ID + "09";
		// holdID and hold are set before the device starts, so its newConnection call blocks the
		// receive thread.
		holdID = id;
		hold = new CountDownLatch(1);
		try {
			DeviceRun device = new DeviceRun("--id", id);
			EDPDeviceConnection c = DeviceRun.registered(id, 5000);
			// its receive thread is held in newConnection: only a write can find the closed socket
			device.stop();
			LoopBackFacility loop = (LoopBackFacility) c.getFacility("Facility_DLOOP");
			// Writes up to 50 times, 20 ms apart, until the manager has removed the device.
			for (int k = 0; k < 50 && manager().getDeviceConnection(new DeviceID(id)) != null; k++) {
				loop.write(new byte[] { 1 });
				Thread.sleep(20);
			}
			assertNull(manager().getDeviceConnection(new DeviceID(id)));
			assertTrue(happened("lost " + id, 1));
		}
		finally {
			// Releases the held thread and then clears hold, so later devices are not held.
			hold.countDown();
			hold = null;
		}
	}

	@Test
	public void debugEventsAreLoggedOnClose() throws Exception {
		DeviceRun device;
		// Needed only while the connection is created, so it is cleared once the device has
		// registered.
		System.setProperty("server.debug.messages", "true");
		try {
			device = new DeviceRun("--id", ID + "10");
			assertNotNull(DeviceRun.registered(ID + "10", 5000));
		}
		finally {
			System.clearProperty("server.debug.messages");
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// System.err goes to a buffer with autoflush until the finally block restores it.
		System.setErr(new PrintStream(log, true));
		try {
			device.stop();
			long end = System.currentTimeMillis() + 5000;
			// Polls for up to 5 seconds for the last expected line.
			while (log.toString().indexOf("Transport closed") < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		finally {
			System.setErr(err);
		}
		String text = log.toString();
		int eventsStart = text.indexOf("Protocol events:");
		assertTrue(eventsStart >= 0, text);
		// After the "Protocol events:" header, the events appear in order: constructed, then
		// redirect report processed, then transport closed.
		assertTrue(text.indexOf("Protocol constructed", eventsStart) < text.indexOf("Redirect report processed", eventsStart));
		assertTrue(text.indexOf("Redirect report processed", eventsStart) < text.indexOf("Transport closed", eventsStart));
	}

	/** A connection of the manager's own, without a device; disconnect runs the given code. */
	static DeviceConnection connection(final Runnable onDisconnect) {
		// Every method answers null except toString, which answers "connection", and disconnect,
		// which also runs onDisconnect. Following the Proxy rules, a method with a primitive
		// return type would throw NullPointerException on this null.
		return (DeviceConnection) Proxy.newProxyInstance(DeviceConnection.class.getClassLoader(),
				new Class[] { DeviceConnection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("disconnect") && onDisconnect != null) onDisconnect.run();
						return method.getName().equals("toString") ? "connection" : null;
					}
				});
	}

	@Test
	public void removalsRacingAReplacementLeaveTheReplacement() throws Exception {
		final DeviceConnectionManager m = manager();
		for (int round = 0; round < 10; round++) {
			// The IDs end in 20 through 29, one per round.
			final DeviceID id = new DeviceID(ID + "2" + round);
			final CountDownLatch notifying = new CountDownLatch(1);
			DeviceConnectionListener slow = new DeviceConnectionListener() {
				public void newConnection(DeviceIdentifier connected) {
				}
				public void lostConnection(DeviceIdentifier lost) {
					// Acts only on the first loss of this round's ID: it counts down, then sleeps
					// 100 ms, keeping the first remover inside its notification.
					if (lost.equals(id) && notifying.getCount() > 0) {
						notifying.countDown();
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
						}
					}
				}
			};
			m.addConnectionListener(slow);
			m.addDeviceConnection(id, connection(null));
			Runnable remove = new Runnable() {
				public void run() {
					m.removeDeviceConnection(id);
				}
			};
			Thread first = new Thread(remove);
			first.start();
			// Waits until the first remover is notifying listeners.
			notifying.await();
			// the second remover waits for the first one's notification
			Thread second = new Thread(remove);
			second.start();
			// Gives the second remover 20 ms to reach the manager before the replacement is added.
			Thread.sleep(20);
			DeviceConnection replacement = connection(null);
			m.addDeviceConnection(id, replacement);
			first.join();
			second.join();
			m.removeConnectionListener(slow);
			// Neither removal started before the replacement may remove it.
			assertSame(replacement, m.getDeviceConnection(id), "round " + round);
			m.removeDeviceConnection(id);
		}
	}

	@Test
	public void deviceIDsAreCopiedWhileDevicesComeAndGo() throws Exception {
		final DeviceConnectionManager m = manager();
		// Removed so the churn's many add and remove calls do not flood events. It is added back
		// in the finally block.
		m.removeConnectionListener(LISTENER);
		DeviceID[] staying = new DeviceID[300];
		for (int i = 0; i < staying.length; i++) {
			// 300 IDs with a four-digit hex suffix, for example 012B for i = 299.
			staying[i] = new DeviceID(String.format("00000000-00000000-00409DFF-FF06%04X", i));
			m.addDeviceConnection(staying[i], connection(null));
		}
		final DeviceID moving = new DeviceID(ID + "2F");
		final long end = System.currentTimeMillis() + 1000;
		// Adds and removes one ID for one second while the main thread calls getDeviceIDs.
		Thread churn = new Thread(new Runnable() {
			public void run() {
				while (System.currentTimeMillis() < end) {
					m.addDeviceConnection(moving, connection(null));
					m.removeDeviceConnection(moving);
				}
			}
		});
		churn.start();
		try {
			// The test passes if no getDeviceIDs call throws while the churn changes the devices.
			while (System.currentTimeMillis() < end) {
				m.getDeviceIDs();
			}
		}
		finally {
			churn.join();
			for (int i = 0; i < staying.length; i++) {
				m.removeDeviceConnection(staying[i]);
			}
			m.addConnectionListener(LISTENER);
		}
	}

	@Test
	@Order(Integer.MAX_VALUE - 1)
	public void stopSkipsDevicesThatLeftMeanwhile() throws Exception {
		final DeviceConnectionManager m = manager();
		final DeviceID one = new DeviceID(ID + "2E");
		final DeviceID two = new DeviceID(ID + "2D");
		// whichever is disconnected first takes the other one with it
		Runnable both = new Runnable() {
			public void run() {
				m.removeDeviceConnection(one);
				m.removeDeviceConnection(two);
			}
		};
		// Disconnecting either connection removes both, so stop meets one device that has already
		// left.
		m.addDeviceConnection(one, connection(both));
		m.addDeviceConnection(two, connection(both));
		m.stop();
		// Adds LISTENER to the manager that replaced the stopped one, for the last test.
		manager().addConnectionListener(LISTENER);
		assertTrue(happened("lost " + one, 1) && happened("lost " + two, 1));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	public void stopDisconnectsAndShutsDownEveryDevice() throws Exception {
		DeviceRun plain = new DeviceRun("--id", ID + "11");
		// This device ignores the disconnect, so only the shutdown strategy can end it.
		DeviceRun staying = new DeviceRun("--transport", "mt1", "--id", ID + "12", "--ignore-disconnect");
		assertNotNull(DeviceRun.registered(ID + "11", 5000));
		assertNotNull(DeviceRun.registered(ID + "12", 5000));
		DeviceConnectionManager old = manager();
		// Both properties are in effect during stop and while the replacing manager handles a new
		// device. Verbose log mode is what writes the added and removed lines checked at the end.
		System.setProperty("server.apply.shutdown.strategy", "true");
		System.setProperty("server.connection.logmode", "verbose");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			old.stop();
			assertTrue(plain.printed("disconnect received", 5000) && plain.ended(5000), plain.output());
			// it ignores the disconnect: the shutdown closed it
			assertTrue(staying.printed("disconnect received", 5000) && staying.ended(5000), staying.output());
			DeviceConnectionManager m = manager();
			// Stopping replaced the singleton, and the new manager starts without listeners.
			assertNotSame(old, m);
			m.addConnectionListener(LISTENER);
			DeviceRun device = new DeviceRun("--id", ID + "13");
			assertNotNull(DeviceRun.registered(ID + "13", 5000));
			device.stop();
			assertTrue(happened("lost " + ID + "13", 1));
		}
		finally {
			System.setErr(err);
			System.clearProperty("server.apply.shutdown.strategy");
			System.clearProperty("server.connection.logmode");
			// leaves a manager in the standard log mode for later tests
			manager().stop();
		}
		String text = log.toString();
		assertTrue(text.indexOf("Connection with id " + ID + "13 added to DeviceConnectionManager.") >= 0, text);
		assertTrue(text.indexOf("Connection with id " + ID + "13 removed from DeviceConnectionManager.") >= 0, text);
	}
}
