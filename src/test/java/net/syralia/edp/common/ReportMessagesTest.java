/*
 * Checks the byte layouts of two address reports. A ConnectionReportMessage filled through its
 * setters is written with getMessage, then parsed again through reparse and compared field by
 * field and byte for byte. Other tests hand raw arrays to the parsing constructors to show which
 * inputs they refuse and which unset or mismatched fields make getters and getMessage throw.
 * RegisterMessage is checked the same way, against the fixed IP and MAC arrays.
 */
package net.syralia.edp.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

/**
 * The messages a device reports about its own addresses: ConnectionReportMessage and
 * RegisterMessage.
 */
class ReportMessagesTest {

	private static final byte[] IP = { (byte) 192, (byte) 168, 1, 20 };
	private static final byte[] MAC = { 0x00, 0x40, (byte) 0x9D, 0x01, 0x02, 0x03 };

	/** Parses the message as ConnectionControl does: behind a one-byte opcode. */
	private static ConnectionReportMessage reparse(byte[] message) {
		byte[] framed = new byte[message.length + 1];
		// The parse starts at offset 1, so the byte at index 0 is never read as part of the
		// message.
		framed[0] = 5;
		System.arraycopy(message, 0, framed, 1, message.length);
		return new ConnectionReportMessage(0x120, framed, 1);
	}

	@Test
	void ethernetReportRoundTrips() {
		ConnectionReportMessage m = new ConnectionReportMessage();
		m.setDeviceType(ConnectionReportMessage.DEVICE_TYPE_DEVREACH);
		m.setIPAddress(new IPAddress("192.168.1.20"));
		m.setConnectionType(ConnectionReportMessage.CONNECTION_TYPE_ETHERNET);
		m.setEthernetMacAddress(new EtherAddress("00:40:9D:01:02:03"));
		byte[] bytes = m.getMessage();
		// The Ethernet layout is 24 bytes: 1 device-type byte, a 16-byte address field at 1..16
		// whose last IPv4-mapped prefix byte is 0xFF at 12 and whose IPv4 address fills 13..16, 1
		// connection-type byte at 17, then the 6-byte MAC at 18..23. That makes 1 + 16 + 1 + 6 =
		// 24.
		assertEquals(24, bytes.length);
		assertEquals((byte) 0xFF, bytes[12]);
		assertArrayEquals(IP, Arrays.copyOfRange(bytes, 13, 17));
		assertArrayEquals(MAC, Arrays.copyOfRange(bytes, 18, 24));

		ConnectionReportMessage parsed = reparse(bytes);
		assertEquals(ConnectionReportMessage.DEVICE_TYPE_DEVREACH, parsed.getDeviceType());
		assertEquals("192.168.1.20", parsed.getIPAddress().toString());
		assertArrayEquals(MAC, parsed.getEthernetMacAddress().getBytes());
		assertArrayEquals(bytes, parsed.getMessage());
	}

	@Test
	void pppReportRoundTrips() {
		ConnectionReportMessage m = new ConnectionReportMessage();
		m.setDeviceType(ConnectionReportMessage.DEVICE_TYPE_DEVSIM);
		m.setIPAddress(new IPAddress("10.0.0.1"));
		m.setConnectionType(ConnectionReportMessage.CONNECTION_TYPE_PPP);
		m.setPPPLinkSpeed(56000);
		m.setPPPPhoneNumber("9,5551234");
		byte[] bytes = m.getMessage();
		// The PPP form has 22 bytes before the phone number, followed by its 9 characters.
		assertEquals(22 + 9, bytes.length);

		ConnectionReportMessage parsed = reparse(bytes);
		assertEquals(56000, parsed.getPPPLinkSpeed());
		assertEquals("9,5551234", parsed.getPPPPhoneNumber());
		assertTrue(parsed.hasPPPPhoneNumberDialingPrefix());
		assertArrayEquals(bytes, parsed.getMessage());
	}

	@Test
	void addressFieldAcceptsOnlyZeroOrIPv4Mapped() {
		byte[] zero = new byte[18];
		// An all-zero 18-byte array (type byte, address field, connection-type byte) parses, and
		// its address reads as 0.0.0.0.
		assertEquals("0.0.0.0", new ConnectionReportMessage(0x120, zero).getIPAddress().toString());
		byte[] ipv6 = new byte[18];
		// A non-zero first address byte makes the field neither all zero nor IPv4-mapped, so it is
		// refused.
		ipv6[1] = 0x20;
		ipv6[2] = 0x01;
		assertThrows(IllegalArgumentException.class, () -> new ConnectionReportMessage(0x120, ipv6));
		// 10 bytes are too few to hold the address field.
		assertThrows(IllegalArgumentException.class, () -> new ConnectionReportMessage(0x120, new byte[10]));
	}

	@Test
	void unsetFieldsAreRefused() {
		ConnectionReportMessage m = new ConnectionReportMessage();
		// Unset fields make the getters and getMessage throw; they are not filled with defaults.
		assertThrows(UnsupportedOperationException.class, m::getDeviceType);
		assertThrows(UnsupportedOperationException.class, m::getMessage);
		assertThrows(IllegalArgumentException.class, () -> m.setDeviceType((byte) 2));
		m.setDeviceType(ConnectionReportMessage.DEVICE_TYPE_DEVSIM);
		m.setIPAddress(new IPAddress("10.0.0.1"));
		m.setConnectionType(ConnectionReportMessage.CONNECTION_TYPE_PPP);
		// A MAC address can only be set when the connection type is Ethernet.
		assertThrows(UnsupportedOperationException.class,
				() -> m.setEthernetMacAddress(new EtherAddress("00:40:9D:01:02:03")));
		m.setPPPLinkSpeed(0);
		// A PPP report with a link speed of 0 and no phone number still cannot be written.
		assertThrows(UnsupportedOperationException.class, m::getMessage);
		// a parsed connection type outside 0..2 cannot be written back
		byte[] other = new byte[18];
		other[17] = 7;
		assertThrows(UnsupportedOperationException.class, new ConnectionReportMessage(0x120, other)::getMessage);
	}

	@Test
	void registerMessageRoundTrips() throws Exception {
		// The RegisterMessage layout puts the 4 IP bytes at 0..3 and the 6 MAC bytes at 4..9.
		byte[] data = new byte[RegisterMessage.MESSAGE_SIZE];
		System.arraycopy(IP, 0, data, 0, 4);
		System.arraycopy(MAC, 0, data, 4, 6);
		RegisterMessage m = new RegisterMessage(data);
		assertEquals("192.168.1.20", m.ipString());
		// Compared without regard to case, since the test does not fix the case of the hex letters
		// in macString.
		assertTrue("00:40:9D:01:02:03".equalsIgnoreCase(m.macString()));
		assertArrayEquals(data, new RegisterMessage(IP, MAC).getMessage());
		assertThrows(Exception.class, () -> new RegisterMessage(new byte[9]));
		// A 5-byte MAC is refused, one byte short of six.
		assertThrows(RuntimeException.class, () -> new RegisterMessage(IP, new byte[5]));
	}
}
