package net.syralia.protocol.common;

public interface TransportFactory {
	/**
	 * @return a new transport, or null on failure
	 */
	public ProtocolTransport getTransport();
}
