package net.syralia.edp.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The open MDH connections, by MDH id. The id is the device's only handle on its connection in
 * later requests, so it is drawn at random.
 */
public class MDHConnections {

	private static MDHConnections instance;

	private Map connections = new HashMap();
	private SecureRandom random = new SecureRandom();

	public static synchronized MDHConnections getInstance() {
		if (instance == null) {
			instance = new MDHConnections();
		}
		return instance;
	}

	private MDHConnections() {
	}

	/**
	 * Creates a connection under a new id and returns the id. MDHServlet gives the connection its
	 * device protocol and starts it.
	 */
	public synchronized String createConnection() {
		String id;
		do {
			id = Long.toHexString(random.nextLong());
		} while (connections.containsKey(id));
		connections.put(id, new MDHConnection(id));
		return id;
	}

	/**
	 * The connection with this id, or null.
	 */
	public synchronized MDHConnection getConnection(String id) {
		return (MDHConnection) connections.get(id);
	}

	public synchronized void removeConnection(String id) {
		connections.remove(id);
	}
}
