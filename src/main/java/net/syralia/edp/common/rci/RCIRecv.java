package net.syralia.edp.common.rci;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.syralia.util.lang.ByteUtil;

/**
 * Puts one RCI message back together from the packets RCISend makes (the layout is described
 * there). Each packet is given whole, opcode included. The message is complete when the start
 * carried all its bytes or when the end packet arrives; it is then inflated if the start named
 * compressor 0xFF. A message whose byte count does not match its start gets
 * ERR_PROTOCOL_SEQUENCE, one that cannot be inflated ERR_DECOMPRESSION_FAILURE; either way it
 * has no data.
 */
public class RCIRecv implements RCIConstants {

	protected byte errorCode = ERR_NONE;

	private byte compressor;
	private int size;
	private int expected;
	private ByteArrayOutputStream received;
	private boolean complete = false;
	private byte[] data;

	public RCIRecv() {
	}

	public void addStart(byte[] packet) {
		compressor = packet[INDX_COMPRESSION_ALGORITHM];
		size = ByteUtil.getMultiByte(packet, INDX_BYTE_SIZE_UNCOMPRESSED, LENGTH_BYTE_SIZE);
		int dataIndex;
		if (compressor == FLD_COMPRESSION_NONE) {
			expected = size;
			dataIndex = INDX_DATA_CMD_START_UNCOMPRESSED;
		} else {
			expected = ByteUtil.getMultiByte(packet, INDX_BYTE_SIZE_COMPRESSED, LENGTH_BYTE_SIZE);
			dataIndex = INDX_DATA_CMD_START_COMPRESSED;
		}
		received = new ByteArrayOutputStream();
		received.write(packet, dataIndex, packet.length - dataIndex);
		if (received.size() >= expected) {
			finish();
		}
	}

	public void appendDataBlock(byte[] packet) {
		received.write(packet, INDX_DATA_CMD_DATA_BLOCK, packet.length - INDX_DATA_CMD_DATA_BLOCK);
	}

	public void appendEnd(byte[] packet) {
		received.write(packet, INDX_DATA_CMD_END, packet.length - INDX_DATA_CMD_END);
		finish();
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Returns the message's bytes, or null while it is incomplete or when it failed.
	 */
	public byte[] getData() {
		return data;
	}

	private void finish() {
		complete = true;
		byte[] bytes = received.toByteArray();
		if (bytes.length != expected) {
			errorCode = ERR_PROTOCOL_SEQUENCE;
		} else if (compressor == FLD_COMPRESSION_NONE) {
			data = bytes;
		} else if (compressor == FLD_COMPRESSION_ZLIB) {
			data = inflate(bytes);
		} else {
			errorCode = ERR_DECOMPRESSION_FAILURE;
		}
	}

	private byte[] inflate(byte[] bytes) {
		Inflater inflater = new Inflater();
		inflater.setInput(bytes);
		// One spare byte shows a stream longer than the size the start announced.
		byte[] out = new byte[size + 1];
		try {
			int count = inflater.inflate(out);
			if (count == size && inflater.finished()) {
				byte[] result = new byte[size];
				System.arraycopy(out, 0, result, 0, size);
				return result;
			}
		} catch (DataFormatException e) {
			// reported below
		} finally {
			inflater.end();
		}
		errorCode = ERR_DECOMPRESSION_FAILURE;
		return null;
	}

}
