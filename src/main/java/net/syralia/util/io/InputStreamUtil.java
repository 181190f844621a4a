package net.syralia.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reading helpers.
 */
public class InputStreamUtil {

	private InputStreamUtil() {
	}

	/**
	 * Reads exactly length bytes, waiting as needed.
	 * 
	 * @throws EOFException if the stream ends first
	 */
	public static byte[] readExactly(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int done = 0;
		while (done < length) {
			int n = in.read(data, done, length - done);
			if (n < 0) {
				throw new EOFException("Stream ended after " + done + " of " + length + " bytes");
			}
			done += n;
		}
		return data;
	}
}
