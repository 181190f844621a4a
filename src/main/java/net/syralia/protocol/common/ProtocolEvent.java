package net.syralia.protocol.common;

public interface ProtocolEvent {
	public long getMillis();
	/**
	 * @param previous the event before this one, or null
	 */
	public String toString(ProtocolEvent previous);
}
