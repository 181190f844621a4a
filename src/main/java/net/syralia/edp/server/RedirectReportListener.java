/*
 * ConnectionControl calls this when a device sends a redirect report, opcode 04.
 */
package net.syralia.edp.server;

public interface RedirectReportListener {
	public void redirectReportArrived();
}
