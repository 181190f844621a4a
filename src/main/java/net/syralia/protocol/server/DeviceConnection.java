/*
 * Combines control calls (shut down, disconnect, redirect to a list of URLs, close the transport)
 * with read-only details: identifier, type, destination URL, transport name, version and start
 * time. It also gives connection and traffic reports, whether the connection closed and whether
 * the device closed it. Finally it offers state listeners and a protocol event list that can be
 * added to and dumped.
 */
package net.syralia.protocol.server;

import java.net.URL;
import java.util.Date;
import java.util.List;

import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolEvent;

/**
 * A connected device as DeviceConnectionManager holds it.
 */
public interface DeviceConnection {
	public void shutdownConnection();
	public void disconnect();
	public void redirect(List urls);
	public void closeTransport();
	public DeviceIdentifier getDeviceID();
	public String getDeviceType();
	public URL getDestination();
	public String getTransportName();
	public ConnectionReport getConnectionReport();
	public TrafficReport getTrafficReport();
	public int getVersion();
	public Date getStartTime();
	public boolean closed();
	public boolean closedByDevice();
	public void addConnectionStateListener(ConnectionStateListener listener);
	public void addEvent(ProtocolEvent event);
	public void dumpEventList();
}
