/*
 * Checks FSMessage.create, which picks the message class from the first byte of the data. Opcodes
 * 0 through 8 map, in order, to the nine classes in expected. Null, empty data or any other first
 * byte throws IllegalArgumentException. The per-class getters then read the fields that follow the
 * opcode: a status byte, a four-byte big-endian offset and the rest as data, with the write
 * request having no status byte.
 */
package net.syralia.edp.common.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * FSMessage.create and the header each file system message reads.
 */
class FSMessageTest {

	@Test
	void createsTheClassOfEveryOpcode() {
		Class[] expected = {
				FSReadFileSystemImageRequest.class, FSReadFileSystemBlockResponse.class,
				FSReadFileSystemImageComplete.class, FSLockFileSystemRequest.class,
				FSLockFileSystemResponse.class, FSWriteFileSystemBlockRequest.class,
				FSWriteFileSystemBlockResponse.class, FSUnlockFileSystemRequest.class,
				FSUnlockFileSystemResponse.class };
		for (int op = 0; op < expected.length; op++) {
			// Each array is the opcode followed by five zero bytes.
			assertEquals(expected[op], FSMessage.create(new byte[] { (byte) op, 0, 0, 0, 0, 0 }).getClass());
		}
	}

	@Test
	void rejectsUnknownOpcodeAndEmptyData() {
		assertThrows(IllegalArgumentException.class, () -> FSMessage.create(null));
		assertThrows(IllegalArgumentException.class, () -> FSMessage.create(new byte[0]));
		// 9 is one past the last opcode.
		assertThrows(IllegalArgumentException.class, () -> FSMessage.create(new byte[] { 9 }));
		// As a signed byte, 0x81 is -127, and it is refused as well.
		assertThrows(IllegalArgumentException.class, () -> FSMessage.create(new byte[] { (byte) 0x81 }));
	}

	@Test
	void readsStatusOffsetAndData() {
		FSReadFileSystemBlockResponse read = (FSReadFileSystemBlockResponse) FSMessage.create(
				new byte[] { 1, 0, 0, 2, 3, 4, 9, 8, 7 });
		assertEquals(0, read.getStatus());
		// After opcode 1 and status 0, bytes 2..5 are read big-endian: 0x00020304. The bytes after
		// them are the data.
		assertEquals(0x00020304, read.getOffset());
		assertArrayEquals(new byte[] { 9, 8, 7 }, read.getData());

		FSWriteFileSystemBlockRequest write = (FSWriteFileSystemBlockRequest) FSMessage.create(
				new byte[] { 5, 0, 0, 1, 0, 6, 5 });
		// A write request has no status byte, so the offset follows the opcode directly: 0,0,1,0 =
		// 256.
		assertEquals(256, write.getOffset());
		assertArrayEquals(new byte[] { 6, 5 }, write.getData());

		FSWriteFileSystemBlockResponse written = (FSWriteFileSystemBlockResponse) FSMessage.create(
				new byte[] { 6, 13, 0, 0, 2, 0 });
		assertEquals(13, written.getStatus());
		// Here the status 13 comes first, then the offset 0,0,2,0 = 512.
		assertEquals(512, written.getOffset());
		assertEquals(2, ((FSLockFileSystemResponse) FSMessage.create(new byte[] { 4, 2 })).getStatus());
		// (byte) 200 is -56 as a signed byte, yet getStatus answers 200, so the status is read
		// unsigned.
		assertEquals(200, ((FSUnlockFileSystemResponse) FSMessage.create(new byte[] { 8, (byte) 200 })).getStatus());
	}
}
