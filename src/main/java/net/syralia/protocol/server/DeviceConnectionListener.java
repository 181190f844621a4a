/*
 * Notified with the device identifier when a connection to it appears or is lost.
 */
package net.syralia.protocol.server;

import net.syralia.protocol.common.DeviceIdentifier;

public interface DeviceConnectionListener {
	public void newConnection(DeviceIdentifier id);
	public void lostConnection(DeviceIdentifier id);
}
