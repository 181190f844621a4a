package net.syralia.edp.server;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.protocol.server.ConnectionReport;

/**
 * Turns the connection report a device sent into the ConnectionReport an application reads.
 */
public class EDPConnectionReportMessage {

	/**
	 * Each field the device reported becomes a property; fields it left out are not set.
	 */
	public static ConnectionReport create(ConnectionReportMessage message) {
		ConnectionReport report = new ConnectionReport();
		try {
			report.setProperty("devicetype", new Byte(message.getDeviceType()));
			report.setProperty("ipaddress", message.getIPAddress());
			byte type = message.getConnectionType();
			report.setProperty("connectiontype", new Byte(type));
			if (type == ConnectionReportMessage.CONNECTION_TYPE_ETHERNET) {
				report.setProperty("macaddress", message.getEthernetMacAddress());
			}
			else if (type == ConnectionReportMessage.CONNECTION_TYPE_PPP) {
				report.setProperty("ppplinkspeed", new Integer(message.getPPPLinkSpeed()));
				report.setProperty("pppphonenumber", message.getPPPPhoneNumber());
			}
		}
		catch (UnsupportedOperationException e) {
			// the report stops at the first field the device did not set
		}
		return report;
	}
}
