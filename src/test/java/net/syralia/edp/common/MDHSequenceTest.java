/*
 * Checks how MDHSequence judges numbers around its current value. A new sequence matches 0, takes
 * 1 as next and treats 2, but not -1, as ahead of it. After bump it matches 1, no longer matches
 * 0, takes 2 as next, and no longer treats 0 as ahead.
 */
package net.syralia.edp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MDHSequenceTest {

	@Test
	void currentNextLaterAndEarlierNumbers() {
		MDHSequence seq = new MDHSequence();
		assertTrue(seq.matches(0));
		assertTrue(seq.hasNext(1));
		assertFalse(seq.hasNext(2));
		assertTrue(seq.isPreviousTo(2));
		assertFalse(seq.isPreviousTo(-1));

		seq.bump();
		assertEquals(1, seq.getSeq());
		assertTrue(seq.matches(1));
		assertFalse(seq.matches(0));
		assertFalse(seq.isPreviousTo(0));
		assertTrue(seq.hasNext(2));
	}
}
