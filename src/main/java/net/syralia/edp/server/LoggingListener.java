/*
 * Called through receivedLog() when a log arrives, with no data passed.
 */
package net.syralia.edp.server;

public interface LoggingListener {
	public void receivedLog();
}
