/*
 * Callbacks telling, by device identifier, whether a connection failed or completed.
 */
package net.syralia.protocol.common;

public interface ConnectionStateListener {
	public void connectionFailed(DeviceIdentifier id);
	public void connectionComplete(DeviceIdentifier id);
}
