package net.syralia.edp.common.fs;

import net.syralia.util.lang.ByteUtil;

/**
 * File system response (opcode 6): the device's answer to a write block request,
 * <code>[6][status][offset:4]</code>.
 */
public class FSWriteFileSystemBlockResponse extends FSMessage {

	private int status;
	private int offset;

	public FSWriteFileSystemBlockResponse(byte[] message) {
		super(message);
		status = message[STATUS_INDEX] & 0xFF;
		offset = ByteUtil.getMultiByte(message, OFFSET_INDEX, OFFSET_LENGTH);
	}

	public int getStatus() {
		return status;
	}

	public int getOffset() {
		return offset;
	}

}
