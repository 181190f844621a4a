package net.syralia.edp.server;

import net.syralia.protocol.server.DeviceConnection;

/**
 * A device connected over the device protocol, with its facilities.
 */
public interface EDPDeviceConnection extends DeviceConnection {
	/**
	 * The names of the transparent serial facilities, one subchannel each.
	 */
	public static final String[] FAC_TS = { "Facility_TS1", "Facility_TS2", "Facility_TS3", "Facility_TS4" };

	public Facility getFacility(String name);
}
