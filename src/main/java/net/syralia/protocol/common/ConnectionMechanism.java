/*
 * Pairs connectImpl, which may throw ConnectionException, with a setter for the
 * ConnectionStateListener whose callbacks take a DeviceIdentifier.
 */
package net.syralia.protocol.common;

public interface ConnectionMechanism {
	public void setConnectionStateListener(ConnectionStateListener listener);
	public void connectImpl(ConnectionProperties properties) throws ConnectionException;
}
