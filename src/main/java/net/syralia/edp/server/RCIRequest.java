package net.syralia.edp.server;

import net.syralia.edp.common.rci.RCISend;

/**
 * A request for RCI processing that supports compression and packet construction 
 * 
 *
 */
public class RCIRequest extends RCISend {

	/**
	 * Standard constructor - simply fills in the values used
	 * @param data the raw data to be sent
	 * @param packetSize the packet size
	 * @param compressor - the compression type to try the first packet with
	 */
	public RCIRequest(byte[] data, int packetSize, byte compressor) {
		super(data, packetSize, compressor);
		// Request packets use opcodes 1, 2 and 3 for start, data block and end. The matching reply
		// packets that RCIFacility handles use 4, 5 and 6.
		initialize(OP_CODE_CMD_REQ_START, OP_CODE_CMD_REQ_DATA_BLK, OP_CODE_CMD_REQ_END);
	}

	/**
	 * Sets the opcodes used for the packets of this message
	 * 
	 * @param startCode the start opcode
	 * @param dataCode the data block opcode
	 * @param endCode the end opcode
	 */
	public void initialize( byte startCode, byte dataCode, byte endCode ) {
		startOpCode = startCode;
		dataBlockOpCode = dataCode;
		endOpCode = endCode;
	}
}
