package net.syralia.edp.common.fs;

import net.syralia.util.lang.ByteUtil;

/**
 * File system request (opcode 5): one block of the image to store on the device,
 * <code>[5][offset:4][data]</code>. Unlike the responses it has no status byte.
 */
public class FSWriteFileSystemBlockRequest extends FSMessage {

	private static final int REQUEST_OFFSET_INDEX = OPCODE_INDEX + OPCODE_LENGTH;
	private static final int DATA_INDEX = REQUEST_OFFSET_INDEX + OFFSET_LENGTH;

	private int offset;
	private byte[] data;

	public FSWriteFileSystemBlockRequest(byte[] message) {
		super(message);
		offset = ByteUtil.getMultiByte(message, REQUEST_OFFSET_INDEX, OFFSET_LENGTH);
		data = new byte[message.length - DATA_INDEX];
		System.arraycopy(message, DATA_INDEX, data, 0, data.length);
	}

	public int getOffset() {
		return offset;
	}

	public byte[] getData() {
		return data;
	}

}
