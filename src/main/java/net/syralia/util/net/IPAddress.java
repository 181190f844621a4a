package net.syralia.util.net;

import java.util.Arrays;

/**
 * An IPv4 address: 4 bytes, written in dotted decimal.
 */
public class IPAddress {
	private static final int LENGTH = 4;

	private byte[] address = new byte[LENGTH];

	/**
	 * @throws IllegalArgumentException if text is not a dotted IPv4 address
	 */
	public IPAddress(String text) {
		String[] parts = text.split("\\.", -1);
		if (parts.length != LENGTH) {
			throw new IllegalArgumentException("Not an IPv4 address: " + text);
		}
		for (int i = 0; i < LENGTH; i++) {
			if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
				throw new IllegalArgumentException("Not an IPv4 address: " + text);
			}
			address[i] = (byte) Integer.parseInt(parts[i]);
		}
	}

	/**
	 * Reads 4 bytes from b[offset].
	 */
	public IPAddress(byte[] b, int offset) {
		System.arraycopy(b, offset, address, 0, LENGTH);
	}

	/**
	 * @throws IllegalArgumentException if b does not hold exactly 4 bytes
	 */
	public IPAddress(byte[] b) {
		if (b.length != LENGTH) {
			throw new IllegalArgumentException("An IPv4 address has 4 bytes, not " + b.length);
		}
		System.arraycopy(b, 0, address, 0, LENGTH);
	}

	public void getBytes(byte[] dst, int offset) {
		System.arraycopy(address, 0, dst, offset, LENGTH);
	}

	public String toString() {
		return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "."
			+ (address[3] & 0xFF);
	}

	public boolean equals(Object o) {
		return o instanceof IPAddress && Arrays.equals(address, ((IPAddress) o).address);
	}

	public int hashCode() {
		return Arrays.hashCode(address);
	}
}
