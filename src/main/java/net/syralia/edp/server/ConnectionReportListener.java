/*
 * ConnectionControl calls this with each connection report it parses from a device.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.ConnectionReportMessage;

public interface ConnectionReportListener {
	public void connectionReportArrived(ConnectionReportMessage message);
}
