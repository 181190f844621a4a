/*
 * Tests DeviceID's text forms, its 16-byte form, increment with carry and wrap-around, and the
 * bounds of RangedDeviceIDIterator.
 */
package net.syralia.protocol.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/**
 * DeviceID parsing and counting, and RangedDeviceIDIterator over a range of them.
 */
class DeviceIDTest {

	@Test
	void parsesBothStringForms() {
		String text = "FC190002-00000000-00000000-00000434";
		assertEquals(text, new DeviceID(text).toString());
		DeviceID fromMac = new DeviceID("00:40:9d:01:02:03");
		// A MAC becomes the last two groups, with FF FF inserted after its first three bytes,
		// upper-cased: 00:40:9d:01:02:03 gives 00409DFF-FF010203.
		assertEquals("00000000-00000000-00409DFF-FF010203", fromMac.toString());
		assertEquals(fromMac, new DeviceID(fromMac.getBytes()));
	}

	@Test
	void rejectsWrongLengths() {
		// The byte form needs exactly 16 bytes. The text form needs four groups of eight hex
		// digits, so three groups, a seven-digit group and a non-hex G all fail.
		assertThrows(IllegalArgumentException.class, () -> new DeviceID(new byte[15]));
		assertThrows(IllegalArgumentException.class, () -> new DeviceID("00000000-00000000-00000000"));
		assertThrows(IllegalArgumentException.class, () -> new DeviceID("00000000-00000000-00000000-0000043"));
		assertThrows(IllegalArgumentException.class, () -> new DeviceID("00000000-00000000-00000000-0000043G"));
	}

	@Test
	void incrementCarries() {
		DeviceID id = new DeviceID("00000000-00000000-00000000-0000FFFF");
		id.increment();
		assertEquals("00000000-00000000-00000000-00010000", id.toString());
		byte[] all = new byte[16];
		Arrays.fill(all, (byte) 0xFF);
		id = new DeviceID(all);
		// All 0xFF bytes wrap around to all zero instead of throwing.
		id.increment();
		assertArrayEquals(new byte[16], id.getBytes());
	}

	@Test
	void iteratorStopsAtRangeEnd() {
		DeviceID start = new DeviceID("00000000-00000000-00000000-000000FE");
		RangedDeviceIDIterator it = new RangedDeviceIDIterator(start,
				new DeviceID("00000000-00000000-00000000-00000100"));
		it.validate();
		// The first nextID returns a value equal to start. The later assert on start's text shows
		// that iterating never changes start itself.
		assertEquals(start, it.nextID());
		assertEquals("00000000-00000000-00000000-000000FF", it.next().toString());
		// The end is included: FE, FF and 100 come back, after which hasNext is false and nextID
		// throws.
		assertEquals("00000000-00000000-00000000-00000100", it.nextID().toString());
		assertEquals("00000000-00000000-00000000-000000FE", start.toString());
		assertFalse(it.hasNext());
		assertThrows(NoSuchElementException.class, it::nextID);
	}

	@Test
	void iteratorRejectsStartPastEnd() {
		RangedDeviceIDIterator it = new RangedDeviceIDIterator(
				new DeviceID("00000000-00000000-00000001-00000000"),
				new DeviceID("00000000-00000000-00000000-FFFFFFFF"));
		// validate, not the constructor, rejects a start above the end; the constructor call above
		// succeeds.
		assertThrows(RuntimeException.class, it::validate);
	}
}
