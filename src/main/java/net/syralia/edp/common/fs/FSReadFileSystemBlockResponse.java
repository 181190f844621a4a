/*
 * Parses the whole response in the constructor. A message shorter than the header fails there, on
 * the status or offset read or on a negative data array size.
 */
package net.syralia.edp.common.fs;

import net.syralia.util.lang.ByteUtil;

/**
 * File system response (opcode 1): one block of the device's image,
 * <code>[1][status][offset:4][data]</code>.
 */
public class FSReadFileSystemBlockResponse extends FSMessage {

	/**
	 * Data follows the offset field: one opcode byte, one status byte and four offset bytes put it
	 * at index 6.
	 */
	private static final int DATA_INDEX = OFFSET_INDEX + OFFSET_LENGTH;

	private int status;
	private int offset;
	private byte[] data;

	public FSReadFileSystemBlockResponse(byte[] message) {
		super(message);
		status = message[STATUS_INDEX] & 0xFF;
		offset = ByteUtil.getMultiByte(message, OFFSET_INDEX, OFFSET_LENGTH);
		// Takes every byte after the header, so a header-only message yields an empty data array.
		data = new byte[message.length - DATA_INDEX];
		System.arraycopy(message, DATA_INDEX, data, 0, data.length);
	}

	public int getStatus() {
		return status;
	}

	public int getOffset() {
		return offset;
	}

	public byte[] getData() {
		return data;
	}

}
