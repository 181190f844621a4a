/*
 * Start and stop switch for listening, with enabled() to query its state.
 */
package net.syralia.protocol.common;

public interface ListeningControl {
	public boolean enabled();
	public void start();
	public void stop();
}
