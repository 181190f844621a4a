package net.syralia.edp.server;

import net.syralia.protocol.common.DeviceIdentifier;

public interface Facility {
	public void setDeviceID(DeviceIdentifier id);
	/**
	 * @return true when the facility uses the message-passing security scheme
	 */
	public boolean isMPschema();
}
