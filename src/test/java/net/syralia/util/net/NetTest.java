/*
 * Tests round trips for IPAddress and EtherAddress between text and bytes at an offset, the text
 * each one refuses, and that SocketServer accepts connections as soon as it is constructed.
 */
package net.syralia.util.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import net.syralia.util.BlockingQueue;

/**
 * Address text and byte forms, and the socket listener.
 */
class NetTest {

	@Test
	void ipAddressTextAndBytesAgree() {
		byte[] buf = { 9, (byte) 192, (byte) 168, 1, 20 };
		IPAddress fromText = new IPAddress("192.168.1.20");
		// Reads the four bytes starting at offset 1, skipping the leading 9.
		IPAddress fromBytes = new IPAddress(buf, 1);
		assertEquals(fromText, fromBytes);
		assertEquals(fromText.hashCode(), fromBytes.hashCode());
		assertEquals("192.168.1.20", fromBytes.toString());
		byte[] out = new byte[5];
		fromText.getBytes(out, 1);
		assertArrayEquals(new byte[] { 0, (byte) 192, (byte) 168, 1, 20 }, out);
		// Only four decimal parts, each 0 to 255, are accepted. IPv6 text and a 16-byte array are
		// refused.
		assertThrows(IllegalArgumentException.class, () -> new IPAddress("1.2.3"));
		assertThrows(IllegalArgumentException.class, () -> new IPAddress("1.2.3.256"));
		assertThrows(IllegalArgumentException.class, () -> new IPAddress("::ffff:1.2.3.4"));
		assertThrows(IllegalArgumentException.class, () -> new IPAddress(new byte[16]));
	}

	@Test
	void etherAddressTextAndBytesAgree() {
		EtherAddress ea = new EtherAddress("00:40:9d:01:02:0A");
		// The text comes back upper-case whatever case went in.
		assertEquals("00:40:9D:01:02:0A", ea.toString());
		byte[] buf = new byte[7];
		ea.getBytes(buf, 1);
		assertArrayEquals(ea.getBytes(), new EtherAddress(buf, 1).getBytes());
		assertThrows(IllegalArgumentException.class, () -> new EtherAddress("00:40:9D:01:02"));
		assertThrows(IllegalArgumentException.class, () -> new EtherAddress("00:40:9D:01:02:0G"));
		// Each of the six parts must have exactly two hex digits, so a misplaced colon fails even
		// though the digit count is right.
		assertThrows(IllegalArgumentException.class, () -> new EtherAddress("0040:9D:01:02:03:4"));
	}

	@Test
	void socketServerListensFromConstruction() throws Exception {
		final BlockingQueue accepted = new BlockingQueue();
		// Binding port 0 and closing again yields a free port for SocketServer to take.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		SocketServer server = new SocketServer(port, InetAddress.getLoopbackAddress(), new SocketServer.Handler() {
			public void handle(Socket socket) {
				accepted.put(socket);
			}
		});
		try {
			// Nothing else connects here, so the socket taken from the queue is the test's own
			// connection.
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			((Socket) accepted.get(5000)).close();
			// A second server on a port already in use must fail with IOException, which proves
			// the first one is bound.
			assertThrows(IOException.class, () -> new SocketServer(port, null));
		}
		finally {
			// Stopping in finally frees the port even when an assert fails.
			server.stop();
		}
	}
}
