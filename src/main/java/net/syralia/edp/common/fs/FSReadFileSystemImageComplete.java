package net.syralia.edp.common.fs;

/**
 * File system response (opcode 2): the device has sent the last block of its image.
 */
public class FSReadFileSystemImageComplete extends FSMessage {

	public FSReadFileSystemImageComplete(byte[] message) {
		super(message);
	}

}
