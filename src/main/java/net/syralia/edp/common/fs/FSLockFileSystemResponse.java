package net.syralia.edp.common.fs;

/**
 * File system response (opcode 4): the device's answer to a lock request. Only the status
 * (byte 1 of the response header) is read.
 */
public class FSLockFileSystemResponse extends FSMessage {

	private int status;

	public FSLockFileSystemResponse(byte[] message) {
		super(message);
		status = message[STATUS_INDEX] & 0xFF;
	}

	public int getStatus() {
		return status;
	}

}
