package net.syralia.edp.common.fs;

/**
 * File system request (opcode 0): asks the device to send its configuration file
 * system image. The opcode is the whole message.
 */
public class FSReadFileSystemImageRequest extends FSMessage {

	public FSReadFileSystemImageRequest(byte[] message) {
		super(message);
	}

}
