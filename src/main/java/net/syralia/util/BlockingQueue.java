package net.syralia.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose readers wait until an object is available.
 */
public class BlockingQueue {

	/**
	 * Thrown by get(long) when nothing arrived in time.
	 */
	public static class TimeoutException extends RuntimeException {
		public TimeoutException(String message) {
			super(message);
		}
	}

	private LinkedList items = new LinkedList();

	public synchronized void put(Object o) {
		items.addLast(o);
		notifyAll();
	}

	public synchronized Object get() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		return items.removeFirst();
	}

	/**
	 * Waits at most millis milliseconds for an object.
	 * 
	 * @throws TimeoutException if the queue stayed empty for that long
	 */
	public synchronized Object get(long millis) throws InterruptedException {
		long now = System.currentTimeMillis();
		long deadline = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
		while (items.isEmpty()) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				throw new TimeoutException("Nothing queued within " + millis + " ms");
			}
			wait(remaining);
		}
		return items.removeFirst();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}
}
