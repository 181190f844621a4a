package net.syralia.dc.server;

/**
 * Supplied by the caller: handles each reply that arrives.
 */
public interface ReplyHandler {
	public boolean handle(byte[] reply);
	public String getName();
}
