/*
 * Mutable holder for connection settings: fixed fields with getters and setters, plus a HashMap
 * for any other named values. Nothing is validated, and unset object fields read as null.
 */
package net.syralia.protocol.common;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * What a connection to a device is made with: its address, port, identifier, destination URL
 * and transport name, and further named properties.
 */
public class ConnectionProperties {

	private InetAddress inetAddress;
	/**
	 * Stays 0 until setPort is called; no range check is made.
	 */
	private int port;
	private DeviceIdentifier deviceIdentifier;
	private String url;
	private String transportName;
	/**
	 * Untyped map keyed by name. setProperty replaces any earlier value under the same name,
	 * getProperty returns null for an unknown name, and HashMap also accepts a null name.
	 */
	private Map properties = new HashMap();

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public DeviceIdentifier getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public void setDeviceIdentifier(DeviceIdentifier deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getTransportName() {
		return transportName;
	}

	public void setTransportName(String transportName) {
		this.transportName = transportName;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
