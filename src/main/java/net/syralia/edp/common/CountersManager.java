package net.syralia.edp.common;

import net.syralia.util.PropertiesManager;

/**
 * Counts the devices connected over MT and MDH and the threads waiting for their messages, and
 * decides whether a new connection may be taken: the setting server.max.connections caps the
 * connected devices (0 or unset: no cap).
 */
public class CountersManager {

	private static CountersManager instance;

	private int devicesMT;
	private int devicesMDH;
	private int waitMT;
	private int waitMDH;

	public static synchronized CountersManager getInstance() {
		if (instance == null) {
			instance = new CountersManager();
		}
		return instance;
	}

	public synchronized boolean acceptNewConnection() {
		int max = PropertiesManager.getInstance().getNumericProperty("server.max.connections", 0);
		return max <= 0 || devicesMT + devicesMDH < max;
	}

	public synchronized void addDeviceMT() {
		devicesMT++;
	}

	public synchronized void delDeviceMT() {
		devicesMT--;
	}

	public synchronized void addWaitMT() {
		waitMT++;
	}

	public synchronized void delWaitMT() {
		waitMT--;
	}

	public synchronized void addDeviceMDH() {
		devicesMDH++;
	}

	public synchronized void delDeviceMDH() {
		devicesMDH--;
	}

	public synchronized void addWaitMDH() {
		waitMDH++;
	}

	public synchronized void delWaitMDH() {
		waitMDH--;
	}

	public String toString() {
		return "MT devices " + devicesMT + " (waiting " + waitMT + "), MDH devices " + devicesMDH + " (waiting " + waitMDH + ")";
	}
}
