/*
 * Opens a connection from a ConnectionProperties; TransportFactory.getTransport hands out
 * instances.
 */
package net.syralia.protocol.common;

public interface ProtocolTransport {
	public void connect(ConnectionProperties cp) throws Exception;
}
