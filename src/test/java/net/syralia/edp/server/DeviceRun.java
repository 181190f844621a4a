package net.syralia.edp.server;

import java.io.OutputStream;
import java.io.PrintStream;

import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.stubs.DeviceStandIn;

/**
 * Runs the device stand-in on its own thread against the server the fixture started, and waits
 * for what it prints and for its registration.
 */
public class DeviceRun {

	private final StringBuffer output = new StringBuffer();
	private final Thread thread;
	public final DeviceStandIn device;

	/**
	 * @param args the stand-in's options; the MT port of the fixture's server is added in front
	 */
	public DeviceRun(String... args) throws Exception {
		ServerFixture.start();
		String[] all = new String[args.length + 4];
		all[0] = "--host";
		all[1] = "127.0.0.1";
		all[2] = "--port";
		all[3] = "" + ServerFixture.mtPort();
		System.arraycopy(args, 0, all, 4, args.length);
		device = new DeviceStandIn(all, new PrintStream(new OutputStream() {
			public void write(int b) {
				output.append((char) b);
			}
			public void write(byte[] b, int off, int len) {
				output.append(new String(b, off, len));
			}
		}, true));
		thread = new Thread(new Runnable() {
			public void run() {
				device.run();
			}
		});
		thread.start();
	}

	/**
	 * @return whether the stand-in printed the text within the time
	 */
	public boolean printed(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (output.indexOf(text) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return output.indexOf(text) >= 0;
	}

	/**
	 * @return whether the stand-in's run ended within the time
	 */
	public boolean ended(long millis) throws InterruptedException {
		thread.join(millis);
		return !thread.isAlive();
	}

	public String output() {
		return output.toString();
	}

	public void stop() throws InterruptedException {
		device.stop();
		thread.join(5000);
	}

	/**
	 * @return the device's connection once DeviceConnectionManager holds it, or null after the time
	 */
	public static EDPDeviceConnection registered(String id, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		DeviceID deviceID = new DeviceID(id);
		while (System.currentTimeMillis() < end) {
			Object c = DeviceConnectionManager.getInstance().getDeviceConnection(deviceID);
			if (c != null) {
				return (EDPDeviceConnection) c;
			}
			Thread.sleep(20);
		}
		return null;
	}
}
