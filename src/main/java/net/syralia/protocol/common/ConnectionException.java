/*
 * Checked exception carrying only a message, declared by ConnectionMechanism.connectImpl.
 */
package net.syralia.protocol.common;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}
}
