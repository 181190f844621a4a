package net.syralia.edp.common;

import java.io.IOException;

import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.protocol.common.ProtocolTransport;

/**
 * The bottom of the device protocol's layer stack.
 */
public interface Transport extends ProtocolTransport, OutgoingMessageEnd {
	public void start();
	public void stop();
	/**
	 * Reads one message and hands it up. An EOFException means the connection ended normally.
	 */
	public void receive(boolean block) throws IOException;
	public void addWriteErrorListener(TransportWriteErrorListener listener);
}
