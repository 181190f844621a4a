/*
 * Callbacks reporting security progress: device ID or destination URL arrival, completion,
 * failure.
 */
package net.syralia.edp.common;

import java.net.URL;

import net.syralia.protocol.common.DeviceID;

public interface SecurityListener {
	public void securityDone(DeviceID id);
	public void deviceIDArrived(DeviceID id);
	public void destinationURLArrived(URL destination);
	public void securityFailure();
}
