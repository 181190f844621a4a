/*
 * Collects the RCI facility's wire constants: field lengths, byte offsets derived from them,
 * opcodes, compression algorithm identifiers and error codes. Offsets are sums of earlier lengths,
 * so changing a length shifts every index built on it.
 */
package net.syralia.edp.common.rci;

/**
 * RCI Facility constants
 *
 */
public interface RCIConstants {	
    
    //
    // ----------------------------------------------------------
    // Solution specific constants representing some lengths
    // ----------------------------------------------------------
    //
    
    public static final int RCI_FACILITY_CODE = 0xA0; // 160
    
    public static final int RCI_FACILITY_MAX_PACKET_SIZE = 1500;
    
    public static final int LENGTH_OPCODE = 1;
    public static final int LENGTH_COMPRESSION_ALGORITHM = 1;
    public static final int LENGTH_BYTE_SIZE = 4;        
    /**
     * Opcode, algorithm and one four-byte size, so 1 + 1 + 4 = 6 bytes.
     */
    public static final int LENGTH_CTRL_START_UNCOMPRESSED = 
    	LENGTH_OPCODE + LENGTH_COMPRESSION_ALGORITHM + LENGTH_BYTE_SIZE;
    /**
     * Compressed starts carry a second four-byte size, so 1 + 1 + 4 + 4 = 10 bytes.
     */
    public static final int LENGTH_CTRL_START_COMPRESSED = 
    	LENGTH_OPCODE + LENGTH_COMPRESSION_ALGORITHM + LENGTH_BYTE_SIZE + LENGTH_BYTE_SIZE;        
    public static final int LENGTH_CTRL_DATA_BLOCK = LENGTH_OPCODE;
    public static final int LENGTH_CTRL_END = LENGTH_OPCODE;
    /**
     * An error message is one opcode byte followed by one error-code byte, so twice LENGTH_OPCODE
     * gives 2.
     */
    public static final int LENGTH_CTRL_ERROR = LENGTH_OPCODE + LENGTH_OPCODE;
    
    //
    // ------------------------------------------------------------
    // Solution specific constants. Brief description of each field 
    // has also been added. 
    // ------------------------------------------------------------
    //    
    public static final int INDX_OPCODE = 0;
    public static final int INDX_COMPRESSION_ALGORITHM = 1; 
    public static final int INDX_BYTE_SIZE_UNCOMPRESSED = 2;
    /**
     * The compressed size follows the uncompressed size: 2 + 4 = 6.
     */
    public static final int INDX_BYTE_SIZE_COMPRESSED = 
    	INDX_BYTE_SIZE_UNCOMPRESSED + LENGTH_BYTE_SIZE;     
    /**
     * Uncompressed start data begins right after the single size field, at 2 + 4 = 6, which is the
     * same index as INDX_BYTE_SIZE_COMPRESSED.
     */
    public static final int INDX_DATA_CMD_START_UNCOMPRESSED= 
    	INDX_BYTE_SIZE_UNCOMPRESSED + LENGTH_BYTE_SIZE;
    /**
     * Compressed start data begins after both size fields, at 6 + 4 = 10, which matches
     * LENGTH_CTRL_START_COMPRESSED.
     */
    public static final int INDX_DATA_CMD_START_COMPRESSED =
    	INDX_BYTE_SIZE_COMPRESSED + LENGTH_BYTE_SIZE;
    /**
     * Data-block, end and error payloads all start directly after the one-byte opcode, at index 1.
     */
    public static final int INDX_DATA_CMD_DATA_BLOCK = INDX_OPCODE + LENGTH_OPCODE;
    public static final int INDX_DATA_CMD_END = INDX_OPCODE + LENGTH_OPCODE;
    public static final int INDX_ERROR_CODE = INDX_OPCODE + LENGTH_OPCODE;
    
    //
    // ------------------------------------------------------------
    // The various facility Op Codes that we support
    // ------------------------------------------------------------
    // 
    public static final byte OP_CODE_CMD_REQ_START = 0x01;
    public static final byte OP_CODE_CMD_REQ_DATA_BLK = 0x02;
    public static final byte OP_CODE_CMD_REQ_END = 0x03;
    
    public static final byte OP_CODE_CMD_RPLY_START = 0x04;
    public static final byte OP_CODE_CMD_RPLY_DATA_BLK = 0x05;
    public static final byte OP_CODE_CMD_RPLY_END = 0x06;
    
    /**
     * The cast is needed because 0xB0, 0xE0 and 0xFF exceed the byte range, so these constants
     * hold the negative values -80, -32 and -1.
     */
    public static final byte OP_CODE_CMD_COMPRESSION_CAPABILITY = (byte)0xB0;
    
    public static final byte OP_CODE_ERROR = (byte)0xE0;
    
    //
    // ------------------------------------------------------------
    // Compression types we curretly support in the list field
    // ------------------------------------------------------------
    //
    public static final byte FLD_COMPRESSION_NONE = 0x00;
    public static final byte FLD_COMPRESSION_ZLIB = (byte)0xFF;    
    
    //
    // ------------------------------------------------------------
    // Error types used in error message
    // ------------------------------------------------------------
    //
    public static final byte ERR_NONE = 0x00;    
    public static final byte ERR_FATAL = 0x01;
    public static final byte ERR_XACTION_TIMEOUT = 0x02;
    public static final byte ERR_COMPRESSION_FAILURE = 0x03;
    public static final byte ERR_DECOMPRESSION_FAILURE = 0x04;
    public static final byte ERR_PROTOCOL_SEQUENCE = 0x05;
    
}
