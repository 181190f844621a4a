package net.syralia.edp.server;

/**
 * A connection with keepalive timers, driven by TransportTimersHandler.
 */
public interface TimedConnection {
	public long getExpiresTx();
	public long getExpiresRx();
	public void wakeupTx();
	public void wakeupRx();
}
