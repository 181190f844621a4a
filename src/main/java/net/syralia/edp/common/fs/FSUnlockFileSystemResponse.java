package net.syralia.edp.common.fs;

/**
 * File system response (opcode 8): the device's answer to an unlock request. Only the status
 * (byte 1 of the response header) is read.
 */
public class FSUnlockFileSystemResponse extends FSMessage {

	private int status;

	public FSUnlockFileSystemResponse(byte[] message) {
		super(message);
		status = message[STATUS_INDEX] & 0xFF;
	}

	public int getStatus() {
		return status;
	}

}
