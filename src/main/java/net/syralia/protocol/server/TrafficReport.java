/*
 * Running byte counters for one connection's input and output, starting at zero by default.
 */
package net.syralia.protocol.server;

/**
 * Bytes that went in and out of a connection.
 */
public class TrafficReport {

	private int bytesIn;
	private int bytesOut;

	public TrafficReport() {
		this(0, 0);
	}

	public TrafficReport(int in, int out) {
		bytesIn = in;
		bytesOut = out;
	}

	/**
	 * Synchronized so that increments from several threads are not lost. n is unchecked, so a
	 * negative n subtracts, and int overflow wraps.
	 */
	public synchronized void incBytesIn(int n) {
		bytesIn += n;
	}

	public synchronized void incBytesOut(int n) {
		bytesOut += n;
	}

	public int getBytesIn() {
		return bytesIn;
	}

	public int getBytesOut() {
		return bytesOut;
	}
}
