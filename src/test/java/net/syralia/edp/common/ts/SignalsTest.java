/*
 * Checks the value rules of the five Signals message types and BreakMessage's two-byte read and
 * write. Each Signals type is given one value it accepts at signal 9; it must then refuse 0x55 for
 * one signal and for all signals, and refuse signal 10 even with a value the first type accepts.
 * BreakMessage must read and write the same level and multiplier, and refuse a bad level byte or a
 * read from offset 1 of a two-byte array.
 */
package net.syralia.edp.common.ts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The value rules of the Signals messages and the Break message.
 */
class SignalsTest {

	@Test
	void signalsRefuseBadValuesAndSignals() {
		Signals[] all = { new SignalsAlert(), new SignalsAlertMask(), new SignalsReadReply(),
				new SignalsWriteReply(), new SignalsWriteRequest() };
		// The value each type accepts, in the order of all.
		byte[] accepted = { 0x11, 0x41, 0x01, 0x32, 0x20 };
		for (int i = 0; i < all.length; i++) {
			Signals s = all[i];
			s.set(9, accepted[i]);
			assertThrows(IllegalArgumentException.class, () -> s.set(0, (byte) 0x55));
			assertThrows(IllegalArgumentException.class, () -> s.setAll((byte) 0x55));
			assertThrows(IllegalArgumentException.class, () -> s.set(10, accepted[0]));
		}
	}

	@Test
	void breakMessageRoundTripsAndRefusesBadLevel() {
		// Reads from offset 2: a level byte of 1 gives true, and the next byte gives the
		// multiplier 7.
		Break b = BreakMessage.parseMessage(new byte[] { 0, 0, 1, 7 }, 2);
		assertTrue(b.getLevel());
		assertEquals(7, b.getMultiplier());
		byte[] out = new byte[BreakMessage.LENGTH];
		BreakMessage.writeMessage(b, out, 0);
		assertArrayEquals(new byte[] { 1, 7 }, out);
		// A level byte of 2 is refused.
		assertThrows(IllegalArgumentException.class, () -> BreakMessage.parseMessage(new byte[] { 2, 7 }, 0));
		assertThrows(IllegalArgumentException.class, () -> BreakMessage.parseMessage(new byte[] { 0, 7 }, 1));
	}
}
