/*
 * Tests that a timed get on an empty BlockingQueue throws TimeoutException and that items come out
 * first in, first out, even with a timeout of Long.MAX_VALUE.
 */
package net.syralia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Timed reads of the queue.
 */
class BlockingQueueTest {

	@Test
	void timedGetTimesOutWhenEmptyAndReturnsInOrder() throws Exception {
		BlockingQueue q = new BlockingQueue();
		assertThrows(BlockingQueue.TimeoutException.class, () -> q.get(20));
		q.put("a");
		q.put("b");
		assertEquals("a", q.get(20));
		assertEquals("b", q.get(Long.MAX_VALUE));
		assertEquals(true, q.isEmpty());
	}
}
