package net.syralia.edp.common.fs;

/**
 * File system request (opcode 7): asks the device to unlock its file system after
 * the last block. The opcode is the whole message.
 */
public class FSUnlockFileSystemRequest extends FSMessage {

	public FSUnlockFileSystemRequest(byte[] message) {
		super(message);
	}

}
