package net.syralia.protocol.server;

import java.util.HashMap;
import java.util.Map;

/**
 * What a device reported about its connection, with what the server's layers add, as named
 * properties.
 */
public class ConnectionReport {

	private Map properties = new HashMap();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public String toString() {
		return properties.toString();
	}
}
