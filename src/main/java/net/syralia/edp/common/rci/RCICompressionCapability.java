package net.syralia.edp.common.rci;

/**
 * 
 * <code>RCICompressionCapability</code> class implements the 
 * RCI Facility Compression capability command.
 * 
 * The message format is:
 * 
 *  Message = OpCode | Flags     | Len      | Data
 *         1 Byte    1 Byte     1 Byte    'N' Bytes
 *  
 *         
 *  OpCode  - One Byte including a bit-mask of control flags.
 *  
 *  Flags   - Bit 0 : Flag to classify this message as either
 *            			Request => 1 or/and
 *            			Response=> 0
 *            Bit 1 : Reserved for opcode extender
 *            Bit 2 : Reserved for opcode extension
 *            
 *  
 *  Len     - Length in number of bytes of the trailing user Data. Null if
 *            none
 *            
 *  Data    - Data corresponding to the actual facility command. 
 * 
 */
public class RCICompressionCapability implements RCIRcvMsg,RCISndMsg{	
	
    private byte opCode;
    private int flags;
    private int count;
    private byte[] algorithms;	

    /**
     * Creates a {@link RCICompressionCapability} object.
     */
    public RCICompressionCapability( int flags, byte[] algorithms ) {
    	opCode = RCIConstants.OP_CODE_CMD_COMPRESSION_CAPABILITY;
    	this.flags = flags;
    	// The array is copied, so later changes by the caller do not alter this message.
    	this.count = algorithms.length;
    	this.algorithms = new byte[this.count];
    	System.arraycopy(algorithms, 0, this.algorithms, 0, count);
    }

    /**
     * Creates a {@link RCICompressionCapability} object.
     */
    public RCICompressionCapability( byte[] message ) {
    	opCode = message[0];
    	// Masking reads flags and count as 0 to 255 rather than as negative bytes.
    	flags = message[1] & 0xFF;
    	count = message[2] & 0xFF;
    	algorithms = new byte[count];
    	System.arraycopy(message, 3, algorithms, 0, count);    									
    }
            
	/**
	 * Only bit 0 is tested; the other flag bits have no effect here.
	 */
	public boolean isRequest() {
		return ( flags & 1 ) == 1;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags( int flags ) {
		this.flags = flags;
	}

	/**
	 * Example: flags 1 and algorithms {0xFF} give {0xB0, 0x01, 0x01, 0xFF}.
	 */
	public byte[] getMessage() {
		byte[] message = new byte[ 3 + count ];
		// load opCode
		message[0] = opCode;
		// load flags
		message[1] = (byte)(flags & 0xFF);
		// load count
		message[2] = (byte)(count & 0xFF);
		// copy the algorithms across
		System.arraycopy(algorithms,0,message,3,count);
		return message;
	}

	public byte[] getAlgorithms() {
		byte[] copy = new byte[algorithms.length];
		System.arraycopy(algorithms, 0, copy, 0, algorithms.length);
		return copy;
	}

}
