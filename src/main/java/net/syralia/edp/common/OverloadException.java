package net.syralia.edp.common;

import java.io.IOException;

/**
 * Thrown when the server takes no more connections.
 */
public class OverloadException extends IOException {
	public OverloadException(String message) {
		super(message);
	}
}
