package net.syralia.edp.common.fs;

import net.syralia.util.lang.ByteUtil;

public class TestFS {
	
	/**
	 * Results are printed, not asserted. "oops." means an expected exception did not occur, and
	 * each class line must be checked by eye.
	 */
	public static void main(String[] args) {
		
		byte[] data;
		FSMessage operation;
		
		/*
		 * test 1 - ensure we get an exception when given null
		 */
		try {
			operation = FSMessage.create(null);
			System.err.println("oops.");
		}
		catch (IllegalArgumentException ex) {
			// we're good
		}

		/*
		 * test 2 - ensure we get an exception when given zero-length array
		 */
		try {
			operation = FSMessage.create(new byte[0]);
		}
		catch (IllegalArgumentException ex) {
			// we're good
		}
		
		/*
		 * test 3 - 0 should give an FSReadFileSystemImageRequest
		 */
		data = new byte[1];
		// A single byte holds only the opcode. The same array is reused, with its opcode changed,
		// for the next tests.
		data[0] = 0;
		operation = FSMessage.create(data);
		System.err.println("Opcode = " + data[0] + " class = " + operation.getClass());
		
		/*
		 * test 4 - 2 should give an FSReadFileSystemImageComplete
		 */
		data[0] = 2;
		operation = FSMessage.create(data);
		System.err.println("Opcode = " + data[0] + " class = " + operation.getClass());
		
		/*
		 * test 5 - 3 should give an FSLockFileSystemRequest
		 */
		data[0] = 3;
		operation = FSMessage.create(data);
		System.err.println("Opcode = " + data[0] + " class = " + operation.getClass());
		
		/*
		 * test 6 - 7 should give an FSUnlockFileSystemRequest
		 */
		data[0] = 7;
		operation = FSMessage.create(data);
		System.err.println("Opcode = " + data[0] + " class = " + operation.getClass());
		
		/*
		 * test 7 - ensure we get an exception when given unknown opcode
		 */
		data[0] = 9;
		try {
			operation = FSMessage.create(data);
			System.err.println("oops.");
		}
		catch (IllegalArgumentException ex) {
			// we're good
		}
		
		/*
		 * test FSReadFileSystemBlockResponse
		 */
		byte[] p = {
				1, // opcode
				0, // status
				0, 2, 3, 4, // offset
				1, 2, 3, 4, 5 // data
		};
		// p follows FSMessage's header layout: opcode 1, status 0, offset bytes 0 2 3 4, then five
		// data bytes.
		FSReadFileSystemBlockResponse x = (FSReadFileSystemBlockResponse) FSMessage.create(p);
		System.err.println("Opcode = " + p[0] + " class = " + x.getClass());
		System.out.println("Status = " + x.getStatus());
		System.out.println("Offset = " + x.getOffset());		
		System.out.println("Data = " + ByteUtil.toHexString(x.getData()));
		
		/*
		 * test FSWriteFileSystemBlockRequest
		 */
		byte[] q = {
				5, 0, 5, 6,
				7, 6, 2, 3, 4, 5
		};
		FSWriteFileSystemBlockRequest y = (FSWriteFileSystemBlockRequest) FSMessage.create(q);
		System.err.println("Opcode = " + q[0] + " class = " + y.getClass());
		System.out.println("Offset = " + y.getOffset());
		System.out.println("Data = " + ByteUtil.toHexString(y.getData()));


		/*
		 * test FSWriteFileSystemBlockResponse
		 */
		byte[] w = {
				6, 0, 1, 2, 3, 4 // opcode, status, offset
		};
		// w is exactly the six header bytes, with no data after the offset.
		FSWriteFileSystemBlockResponse z = (FSWriteFileSystemBlockResponse) FSMessage.create(w);
		System.err.println("Opcode = " + w[0] + " class = " + z.getClass());
		System.out.println("Status = " + z.getStatus());
		System.out.println("Offset = " + z.getOffset());
	}

}
