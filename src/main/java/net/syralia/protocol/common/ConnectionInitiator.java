/*
 * Single-method interface that opens a connection described by a ConnectionProperties and may
 * throw any Exception.
 */
package net.syralia.protocol.common;

public interface ConnectionInitiator {
	public void connect(ConnectionProperties cp) throws Exception;
}
