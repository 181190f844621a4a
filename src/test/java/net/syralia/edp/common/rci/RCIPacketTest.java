/*
 * Checks how RCISend cuts a message into packets no longer than a given size, and how RCIRecv puts
 * them back together. packets drains getNextPacket until it answers null, and receive routes each
 * packet by its first byte while checking that the receiver completes only after the last one.
 * From the asserted sizes, an uncompressed start packet has a 6-byte header, a zlib one has 10
 * bytes, and data blocks and the end packet carry one opcode byte each. Failures show up as error
 * codes rather than exceptions.
 */
package net.syralia.edp.common.rci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/**
 * RCISend's packets and their reassembly by RCIRecv.
 */
class RCIPacketTest {

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		// Seeding with n gives the same bytes on every run for a given length.
		new Random(n).nextBytes(b);
		return b;
	}

	private static byte[][] packets(RCISend send) {
		ArrayList list = new ArrayList();
		byte[] p;
		while ((p = send.getNextPacket()) != null) {
			list.add(p);
		}
		return (byte[][]) list.toArray(new byte[0][]);
	}

	/** Feeds packets to a receiver by their opcodes, as RCIFacility does. */
	private static RCIRecv receive(byte[][] packets) {
		RCIRecv recv = new RCIRecv();
		for (byte[] p : packets) {
			// Checked before each packet, so a receiver that completes too early fails the test.
			assertFalse(recv.isComplete());
			switch (p[0]) {
				case RCIConstants.OP_CODE_CMD_REQ_START: recv.addStart(p); break;
				case RCIConstants.OP_CODE_CMD_REQ_DATA_BLK: recv.appendDataBlock(p); break;
				default: recv.appendEnd(p);
			}
		}
		assertTrue(recv.isComplete());
		return recv;
	}

	@Test
	void messageFillingTheStartIsOnePacket() {
		byte[] data = randomBytes(1494);
		byte[][] packets = packets(new RCISend(data, 1500, RCIConstants.FLD_COMPRESSION_NONE));
		assertEquals(1, packets.length);
		byte[] start = packets[0];
		assertEquals(1500, start.length);
		// The header is opcode 1, compression 0, then the 4-byte big-endian length 0x05D6 = 1494,
		// which fills 1500 exactly.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0x05, (byte) 0xD6 }, Arrays.copyOf(start, 6));
		assertArrayEquals(data, receive(packets).getData());
	}

	@Test
	void longMessageIsStartDataBlocksAndEnd() {
		byte[] data = randomBytes(3000);
		byte[][] packets = packets(new RCISend(data, 1500, RCIConstants.FLD_COMPRESSION_NONE));
		assertEquals(3, packets.length);
		assertEquals(1500, packets[0].length);
		assertEquals(1500, packets[1].length);
		assertEquals(2, packets[1][0]);
		assertEquals(3, packets[2][0]);
		// The start packet holds 1494 bytes and the data block holds 1499 after its opcode. The
		// end packet therefore holds the 1 + 3000 - 1494 - 1499 = 8 bytes that remain.
		assertEquals(1 + 3000 - 1494 - 1499, packets[2].length);
		RCIRecv recv = receive(packets);
		assertArrayEquals(data, recv.getData());
		assertEquals(0, recv.errorCode);
	}

	@Test
	void zlibBothWays() throws Exception {
		byte[] data = randomBytes(4000);
		RCISend send = new RCISend(data, 1000, RCIConstants.FLD_COMPRESSION_ZLIB);
		byte[][] packets = packets(send);
		assertEquals(5, packets.length);
		byte[] start = packets[0];
		assertEquals(RCIConstants.FLD_COMPRESSION_ZLIB, start[1]);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The zlib stream is rebuilt by skipping the 10-byte start header and each later packet's
		// opcode byte.
		wire.write(start, 10, start.length - 10);
		for (int i = 1; i < packets.length; i++) {
			wire.write(packets[i], 1, packets[i].length - 1);
		}
		Inflater inflater = new Inflater();
		inflater.setInput(wire.toByteArray());
		byte[] inflated = new byte[data.length];
		// Inflating yields exactly the original 4000 bytes.
		assertEquals(data.length, inflater.inflate(inflated));
		assertArrayEquals(data, inflated);
		assertArrayEquals(data, receive(packets).getData());

		byte[] text = "<rci_request><query_state/></rci_request>".getBytes();
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		byte[] zipped = new byte[200];
		int n = deflater.deflate(zipped);
		// A single start packet built by hand. Both lengths are below 256 (the text has 41
		// characters, and n is at most 200), so only the last byte of each four-byte field is set.
		byte[] one = new byte[10 + n];
		one[0] = RCIConstants.OP_CODE_CMD_REQ_START;
		one[1] = RCIConstants.FLD_COMPRESSION_ZLIB;
		one[5] = (byte) text.length;
		one[9] = (byte) n;
		System.arraycopy(zipped, 0, one, 10, n);
		RCIRecv recv = new RCIRecv();
		recv.addStart(one);
		assertTrue(recv.isComplete());
		assertArrayEquals(text, recv.getData());
	}

	@Test
	void failuresSetErrorCodes() {
		// A compression byte that RCISend does not accept sets ERR_COMPRESSION_FAILURE at
		// construction, and getNextPacket then answers null.
		RCISend send = new RCISend(new byte[10], 1500, (byte) 0x01);
		assertTrue(send.isError());
		assertEquals(RCIConstants.ERR_COMPRESSION_FAILURE, send.getErrorCode());
		assertNull(send.getNextPacket());

		RCIRecv corrupt = new RCIRecv();
		// The header announces 3 bytes from 2 compressed bytes that do not inflate, so no data is
		// available afterwards.
		corrupt.addStart(new byte[] { 4, (byte) 0xFF, 0, 0, 0, 3, 0, 0, 0, 2, 1, 2 });
		assertEquals(RCIConstants.ERR_DECOMPRESSION_FAILURE, corrupt.errorCode);
		assertNull(corrupt.getData());

		RCIRecv shortEnd = new RCIRecv();
		// The start announces 4 bytes but carries only 'a', and the end adds only 'b'. With 2 of
		// the 4 bytes received, the end is out of sequence.
		shortEnd.addStart(new byte[] { 4, 0, 0, 0, 0, 4, 'a' });
		shortEnd.appendEnd(new byte[] { 6, 'b' });
		assertEquals(RCIConstants.ERR_PROTOCOL_SEQUENCE, shortEnd.errorCode);
	}
}
