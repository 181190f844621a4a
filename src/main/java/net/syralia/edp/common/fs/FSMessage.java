/*
 * Decodes raw file-system protocol messages. create checks the array, reads byte 0 as the opcode
 * and hands the whole array to the matching subclass constructor, which parses its own fields. The
 * index and length constants lay out the shared header: opcode at byte 0, status at byte 1, then a
 * four-byte offset starting at byte 2.
 */
package net.syralia.edp.common.fs;

public abstract class FSMessage {

	public static final int OPCODE_INDEX = 0;
	public static final int OPCODE_LENGTH = 1;
	public static final int STATUS_INDEX = OPCODE_INDEX + OPCODE_LENGTH;
	public static final int STATUS_LENGTH = 1;
	public static final int OFFSET_INDEX = STATUS_INDEX + STATUS_LENGTH;
	public static final int OFFSET_LENGTH = 4;

	protected FSMessage() {
		super();
	}
	
	protected FSMessage(byte[] message) {
		super();
	}
	
	public static FSMessage create(byte[] message) {
		if (message == null) {
			throw new IllegalArgumentException("data must be non-null");
		}
		// With OPCODE_INDEX 0 and OPCODE_LENGTH 1, this rejects only an empty array, so a one-byte
		// array gets through to the opcode switch.
		if (OPCODE_INDEX > (message.length - OPCODE_LENGTH)) {
			throw new IllegalArgumentException("data is too short");
		}
		byte opcode = message[OPCODE_INDEX];
		FSMessage instance;
		
		switch(opcode) {
			case 0:
				instance = new FSReadFileSystemImageRequest(message);
				break;
			case 1:
				instance = new FSReadFileSystemBlockResponse(message);
				break;
			case 2:
				instance = new FSReadFileSystemImageComplete(message);
				break;
			case 3:
				instance = new FSLockFileSystemRequest(message);
				break;
			case 4:
				instance = new FSLockFileSystemResponse(message);
				break;
			case 5:
				instance = new FSWriteFileSystemBlockRequest(message);
				break;
			case 6:
				instance = new FSWriteFileSystemBlockResponse(message);
				break;
			case 7:
				instance = new FSUnlockFileSystemRequest(message);
				break;
			case 8:
				instance = new FSUnlockFileSystemResponse(message);
				break;
			// Any opcode outside 0 to 8 ends up here, including negative byte values, so it is
			// rejected rather than mapped to a subclass.
			default:
				throw new IllegalArgumentException("Unknown opcode " + opcode);
		}
		return instance;
	}

}
