package net.syralia.dc.server;

import java.io.IOException;

/**
 * Supplied by the caller: reads one reply from the transport.
 */
public interface ReplyWaiter {
	/**
	 * @return the reply, or null when nothing arrived
	 */
	public byte[] receive(boolean block) throws IOException;
}
