/*
 * After ServerFixture.start, checks that both listeners answer. The MT2 version request on the MT
 * port gets 0, 0x10, 0, 0, and an empty POST to /mdh/req on the MDH port gets status 200 and a
 * body that is not blank.
 */
package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.Test;

public class TransportServerTest {

	@Test
	public void bothListenersAnswer() throws Exception {
		ServerFixture.start();
		Socket s = new Socket("127.0.0.1", ServerFixture.mtPort());
		s.getOutputStream().write(new byte[] { 0, 4, 0, 4, 0, 0, 0, 2 });
		byte[] reply = new byte[4];
		new DataInputStream(s.getInputStream()).readFully(reply);
		assertArrayEquals(new byte[] { 0, 0x10, 0, 0 }, reply);
		s.close();

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.mdhPort() + "/mdh/req").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Closing the empty output stream finishes the request body before the response is read.
		c.getOutputStream().close();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		assertTrue(new String(in.readAllBytes()).trim().length() > 0);
	}
}
