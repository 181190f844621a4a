/*
 * Callback that MT calls with the IOException when writing a frame fails.
 */
package net.syralia.edp.common;

import java.io.IOException;

public interface TransportWriteErrorListener {
	public void writeError(IOException e);
}
