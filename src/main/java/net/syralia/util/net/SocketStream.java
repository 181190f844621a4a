/*
 * Adapts a connected Socket to BidirectionalStream by delegating the input stream, the output
 * stream and close to it. Each call returns the socket's own stream.
 */
package net.syralia.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.syralia.util.io.BidirectionalStream;

/**
 * A BidirectionalStream over a connected socket.
 */
public class SocketStream implements BidirectionalStream {
	private Socket socket;

	public SocketStream(Socket socket) {
		this.socket = socket;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * Closes the socket.
	 */
	public void close() throws IOException {
		// Per java.net.Socket, this also closes both streams handed out above, and the socket
		// cannot be reopened.
		socket.close();
	}
}
