package net.syralia.edp.common;

/**
 * The sequence number of one direction of an MDH connection with keepalives. It starts at 0 and
 * wraps around with int arithmetic; a number is later than the current one when the difference is
 * positive.
 */
public class MDHSequence {

	private int seq = 0;

	public int getSeq() {
		return seq;
	}

	/**
	 * True when n is the current number.
	 */
	public boolean matches(int n) {
		return n == seq;
	}

	/**
	 * True when n is the number right after the current one.
	 */
	public boolean hasNext(int n) {
		return n == seq + 1;
	}

	/**
	 * True when the current number comes before n, so n skips ahead of what was expected.
	 */
	public boolean isPreviousTo(int n) {
		return n - seq > 0;
	}

	public void bump() {
		seq++;
	}
}
