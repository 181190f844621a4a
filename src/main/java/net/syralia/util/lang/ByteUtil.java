package net.syralia.util.lang;

/**
 * Byte array helpers: big-endian numbers, hex text and packed boolean arrays.
 */
public class ByteUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	/**
	 * Reads an unsigned big-endian number of length bytes.
	 */
	public static int getMultiByte(byte[] b, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes value big-endian into length bytes; bytes beyond the int's four are zero.
	 */
	public static void setMultiByte(byte[] b, int offset, int length, int value) {
		for (int i = length - 1; i >= 0; i--) {
			b[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static String toHexString(byte b) {
		StringBuilder sb = new StringBuilder(2);
		appendHexByte(sb, b);
		return sb.toString();
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			appendHexByte(sb, b[i]);
		}
		return sb.toString();
	}

	public static void appendHexByte(StringBuilder sb, byte b) {
		sb.append(HEX[(b >> 4) & 0x0F]);
		sb.append(HEX[b & 0x0F]);
	}

	/**
	 * Parses one or two hex digits.
	 * 
	 * @throws IllegalArgumentException if s is anything else
	 */
	public static byte parseHexByte(String s) {
		if (s.length() < 1 || s.length() > 2) {
			throw new IllegalArgumentException("\"" + s + "\" is not a hex byte.");
		}
		int value = 0;
		for (int i = 0; i < s.length(); i++) {
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0) {
				throw new IllegalArgumentException("\"" + s + "\" is not a hex byte.");
			}
			value = (value << 4) | digit;
		}
		return (byte) value;
	}

	/**
	 * Adds one to a big-endian number held in the array; all 0xFF wraps to all zero.
	 */
	public static void incrementArray(byte[] b) {
		for (int i = b.length - 1; i >= 0; i--) {
			b[i]++;
			if (b[i] != 0) {
				return;
			}
		}
	}

	/**
	 * A hex dump, 16 bytes a line: offset, hex bytes, printable characters.
	 */
	public static String dump(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < b.length; line += 16) {
			if (line > 0) {
				sb.append('\n');
			}
			appendHexByte(sb, (byte) (line >> 8));
			appendHexByte(sb, (byte) line);
			sb.append(' ');
			for (int i = line; i < line + 16; i++) {
				sb.append(' ');
				if (i < b.length) {
					appendHexByte(sb, b[i]);
				}
				else {
					sb.append("  ");
				}
			}
			sb.append("  ");
			for (int i = line; i < line + 16 && i < b.length; i++) {
				char c = (char) (b[i] & 0xFF);
				sb.append(c >= 0x20 && c < 0x7F ? c : '.');
			}
		}
		return sb.toString();
	}

	/**
	 * Bytes needed to pack the array, eight flags a byte.
	 */
	public static int getBooleanArrayBytesNeeded(boolean[] flags) {
		return (flags.length + 7) / 8;
	}

	/**
	 * Packs flags from dst[offset]: flag i is bit 7 - i % 8 of byte i / 8.
	 */
	public static void setBooleanArray(byte[] dst, int offset, boolean[] flags) {
		for (int i = 0; i < flags.length; i++) {
			int mask = 0x80 >>> (i % 8);
			if (flags[i]) {
				dst[offset + i / 8] |= mask;
			}
			else {
				dst[offset + i / 8] &= ~mask;
			}
		}
	}

	/**
	 * Unpacks byteCount bytes from src[offset] into byteCount * 8 flags, in the order
	 * setBooleanArray packs them.
	 */
	public static boolean[] getBooleanArray(byte[] src, int offset, int byteCount) {
		boolean[] flags = new boolean[byteCount * 8];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (src[offset + i / 8] & (0x80 >>> (i % 8))) != 0;
		}
		return flags;
	}
}
