package net.syralia.edp.common.fs;

/**
 * File system request (opcode 3): asks the device to lock its file system before
 * blocks are written. The opcode is the whole message.
 */
public class FSLockFileSystemRequest extends FSMessage {

	public FSLockFileSystemRequest(byte[] message) {
		super(message);
	}

}
