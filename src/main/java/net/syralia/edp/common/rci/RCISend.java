package net.syralia.edp.common.rci;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import net.syralia.util.lang.ByteUtil;

/**
 * Splits one RCI message into the packets that carry it. A subclass sets the start, data
 * block and end opcodes (requests 1, 2, 3; replies 4, 5, 6).
 * <p>
 * Packet layout (sizes are 4-byte big-endian, at the RCIConstants indexes):
 * <pre>
 *   start, compressor 0x00: [start op][0x00][size:4][data]
 *   start, compressor 0xFF: [start op][0xFF][size:4][compressed size:4][zlib data]
 *   data block:             [data block op][data]
 *   end:                    [end op][data]
 * </pre>
 * size is the length of the original message. With 0xFF the message is deflated with
 * java.util.zip.Deflater (zlib format) and the deflated bytes are what the packets carry.
 * Every packet is at most packetSize bytes. The start carries as many bytes as fit after its
 * header; if that is all of them it is the only packet (the receiver sees the whole size has
 * arrived). Otherwise data blocks follow with packetSize - 1 bytes each, and the end packet
 * carries the remaining 1 to packetSize - 1 bytes.
 * <p>
 * A compressor other than 0x00 and 0xFF gives ERR_COMPRESSION_FAILURE and no packets.
 */
public class RCISend implements RCIConstants {

	protected byte startOpCode = OP_CODE_CMD_REQ_START;
	protected byte dataBlockOpCode = OP_CODE_CMD_REQ_DATA_BLK;
	protected byte endOpCode = OP_CODE_CMD_REQ_END;

	private int size;
	private byte[] payload;
	private int packetSize;
	private byte compressor;
	private byte errorCode = ERR_NONE;

	private boolean started = false;
	private boolean done = false;
	private int position = 0;

	public RCISend(byte[] data, int packetSize, byte compressor) {
		this.packetSize = packetSize;
		this.compressor = compressor;
		size = data.length;
		if (compressor == FLD_COMPRESSION_NONE) {
			payload = data;
		} else if (compressor == FLD_COMPRESSION_ZLIB) {
			payload = deflate(data);
		} else {
			errorCode = ERR_COMPRESSION_FAILURE;
		}
	}

	/**
	 * Returns the next packet, or null when all have been given or the message is in error.
	 */
	public byte[] getNextPacket() {
		if (done || isError()) {
			return null;
		}
		byte[] packet;
		if (!started) {
			int header = (compressor == FLD_COMPRESSION_NONE)
				? LENGTH_CTRL_START_UNCOMPRESSED : LENGTH_CTRL_START_COMPRESSED;
			int count = Math.min(payload.length, packetSize - header);
			packet = new byte[header + count];
			packet[INDX_OPCODE] = startOpCode;
			packet[INDX_COMPRESSION_ALGORITHM] = compressor;
			ByteUtil.setMultiByte(packet, INDX_BYTE_SIZE_UNCOMPRESSED, LENGTH_BYTE_SIZE, size);
			if (compressor != FLD_COMPRESSION_NONE) {
				ByteUtil.setMultiByte(packet, INDX_BYTE_SIZE_COMPRESSED, LENGTH_BYTE_SIZE, payload.length);
			}
			System.arraycopy(payload, 0, packet, header, count);
			started = true;
			position = count;
			done = (position == payload.length);
		} else {
			int remaining = payload.length - position;
			int room = packetSize - LENGTH_CTRL_DATA_BLOCK;
			int count = Math.min(remaining, room);
			packet = new byte[LENGTH_CTRL_DATA_BLOCK + count];
			if (remaining > room) {
				packet[INDX_OPCODE] = dataBlockOpCode;
			} else {
				packet[INDX_OPCODE] = endOpCode;
				done = true;
			}
			System.arraycopy(payload, position, packet, INDX_DATA_CMD_DATA_BLOCK, count);
			position += count;
		}
		return packet;
	}

	public boolean isError() {
		return errorCode != ERR_NONE;
	}

	/**
	 * Returns the error code, 0 (ERR_NONE) when there is none.
	 */
	public byte getErrorCode() {
		return errorCode;
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			out.write(buffer, 0, count);
		}
		deflater.end();
		return out.toByteArray();
	}

}
