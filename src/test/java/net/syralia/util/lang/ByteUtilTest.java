/*
 * Checks ByteUtil's big-endian numbers, hex byte text, carrying increment and bit packing of
 * boolean arrays.
 */
package net.syralia.util.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Big-endian numbers, hex text, counting and boolean packing.
 */
class ByteUtilTest {

	@Test
	void multiByteIsBigEndianAndUnsigned() {
		byte[] b = new byte[5];
		ByteUtil.setMultiByte(b, 1, 3, 0xFEDCBA);
		assertArrayEquals(new byte[] { 0, (byte) 0xFE, (byte) 0xDC, (byte) 0xBA, 0 }, b);
		assertEquals(0xFEDCBA, ByteUtil.getMultiByte(b, 1, 3));
		// A one-byte read of 0xFE gives 254, not -2, so values read back unsigned.
		assertEquals(254, ByteUtil.getMultiByte(b, 1, 1));
	}

	@Test
	void hexByteParsesAndRejectsBadText() {
		assertEquals((byte) 0x9D, ByteUtil.parseHexByte("9d"));
		assertEquals("9D", ByteUtil.toHexString((byte) 0x9D));
		assertThrows(IllegalArgumentException.class, () -> ByteUtil.parseHexByte("3G"));
		// Exactly two hex digits are accepted; three are refused.
		assertThrows(IllegalArgumentException.class, () -> ByteUtil.parseHexByte("123"));
	}

	@Test
	void incrementArrayCarries() {
		byte[] b = { 0x01, (byte) 0xFF, (byte) 0xFF };
		ByteUtil.incrementArray(b);
		// The carry runs toward the front: 01 FF FF plus one gives 02 00 00.
		assertArrayEquals(new byte[] { 0x02, 0, 0 }, b);
	}

	@Test
	void booleanArrayPacksFirstFlagIntoHighBit() {
		boolean[] flags = new boolean[9];
		flags[0] = true;
		flags[7] = true;
		flags[8] = true;
		assertEquals(2, ByteUtil.getBooleanArrayBytesNeeded(flags));
		byte[] b = { (byte) 0xFF, 0x7E, (byte) 0xFF };
		ByteUtil.setBooleanArray(b, 1, flags);
		// Flags 0 and 7 give 0x81, with the first flag in the high bit. The old 0x7E bits are
		// cleared, so each bit is overwritten rather than ORed in. Flag 8 falls in the next byte,
		// which was already 0xFF.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0x81, (byte) 0xFF }, b);
		boolean[] back = ByteUtil.getBooleanArray(b, 1, 1);
		// Reading one byte back gives 8 flags, so lengths come in whole bytes.
		assertEquals(8, back.length);
		assertEquals(true, back[0]);
		assertEquals(false, back[1]);
		assertEquals(true, back[7]);
	}
}
