/*
 * Holds a connection report as typed fields and converts it to and from a flat byte layout. The
 * parsing constructor reads each field at the offsets set up by setupConstants. The other
 * constructors start every field at an invalid sentinel or null for the setters to fill.
 * getMessage checks that the fields the connection type needs are set, then writes them back in
 * the same layout. The connection type decides which type-specific fields may be read or written,
 * so setConnectionType must be called before the Ethernet or PPP setters. toString gives a summary
 * and does not throw when fields are unset.
 */
package net.syralia.edp.common;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

/*
 * A connection report message: how the device is currently reaching the
 * server, with conversion to and from its byte form.
 */
public class ConnectionReportMessage {

    /**
     * 0xFF is -1 as a signed byte, which lies outside FIRST..LAST, so setDeviceType can never
     * store the sentinel; getters and getMessage treat it as "unset".
     */
    private static final byte DEVICE_TYPE_INVALID = (byte) 0xFF;
    private static final byte FIRST_DEVICE_TYPE = 0x00;
    public static final byte DEVICE_TYPE_DEVSIM = 0x00;
    public static final byte DEVICE_TYPE_DEVREACH = 0x01;
    private static final byte LAST_DEVICE_TYPE = 0x01;

    /**
     * The same sentinel scheme as device types: (byte) 0xFF is -1 and falls below
     * FIRST_CONNECTION_TYPE, so only the constructors can leave a message in this state.
     */
    private static final byte CONNECTION_TYPE_INVALID = (byte) 0xFF;
    private static final byte FIRST_CONNECTION_TYPE = 0x00;
    public static final byte CONNECTION_TYPE_UNKNOWN = 0x00;
    public static final byte CONNECTION_TYPE_ETHERNET = 0x01;
    public static final byte CONNECTION_TYPE_PPP = 0x02;
    private static final byte LAST_CONNECTION_TYPE = 0x02;

    /**
     * UNKNOWN (0) is a real value that getMessage accepts and toString prints as "unknown link
     * speed"; INVALID (-1) marks the speed as never set.
     */
    public static final long PPP_LINK_SPEED_UNKNOWN = 0L;
    private static final long PPP_LINK_SPEED_INVALID = -1L;

    // The 12-byte prefix (10 zero bytes followed by two 0xFF bytes) that
    // precedes an IPv4 address stored in an IPv6-length field.
    private static final byte[] IPv4_MAPPED_PREFIX = new byte[] {
        (byte) 0x00, // leading 10 bytes
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0xFF, // ending 2 bytes
        (byte) 0xFF,
    };

    private static final byte[] ALL_ZEROS_ADDRESS = new byte[] {
        (byte) 0x00, // leading 12 bytes
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00, // ending 4 bytes
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00
    };

    // Lengths of the different fields
    private static final int DEVICE_TYPE_LENGTH = 1;
    private static final int CONNECTION_TYPE_LENGTH = 1;

    // Indexes into the byte array for each field
    private static final int DEVICE_TYPE_INDEX = 0;
    /**
     * The address field follows the one-byte device type, so it starts at index 1.
     */
    private static final int IP_ADDRESS_INDEX = DEVICE_TYPE_INDEX + DEVICE_TYPE_LENGTH;
    private static final int ETHERNET_MAC_LENGTH = 6;
    private static final int PPP_LINK_SPEED_LENGTH = 4;

    private int version; // The version used
    private byte deviceType; // The device type
    private IPAddress ipAddress; // The IP address the device is currently using to respond
    private byte connectionType; // The connection type (Ethernet or PPP)
    private EtherAddress ethernetMacAddress; // The MAC address for an Ethernet connection
    private long pppLinkSpeed; // The link speed for a PPP connection
    private String pppPhoneNumber; // The phone number dialed for a PPP connection

    // Field lengths and indexes computed per version
    private int IP_ADDRESS_LENGTH;
    /**
     * These are instance fields filled by setupConstants, so every constructor must call it before
     * reading or writing any field by index.
     */
    private int CONNECTION_TYPE_INDEX;
    private int TYPE_SPECIFIC_INDEX;
    private int UNKNOWN_CONNECTION_MESSAGE_LENGTH;
    private int ETHERNET_MAC_INDEX;
    private int ETHERNET_CONNECTION_MESSAGE_LENGTH;
    private int PPP_LINK_SPEED_INDEX;
    private int PPP_PHONE_NUMBER_INDEX;

    /**
     * Initialize an empty connection report message.
     */
    public ConnectionReportMessage() {
        // 288 equals 0x120, the case named in setupConstants.
        this(288);
    }

    /**
     * Initialize an empty connection report message.
     */
    public ConnectionReportMessage(int version) {
        // Each field starts at its sentinel or null, so getters throw until the matching setter
        // has been called.
        this.version = version;
        setupConstants(version);
        this.deviceType = DEVICE_TYPE_INVALID;
        this.ipAddress = null;
        this.connectionType = CONNECTION_TYPE_INVALID;
        this.pppLinkSpeed = PPP_LINK_SPEED_INVALID;
        this.pppPhoneNumber = null;
        this.ethernetMacAddress = null;
    }

    /**
     * Initialize a connection report message.
     */
    public ConnectionReportMessage(int version, byte[] message) {
        this(version, message, 0);
    }

    /**
     * Initialize a connection report message.
     */
    public ConnectionReportMessage(int version, byte[] message, int offset) {
        // setupConstants must run before the offsets below are used, or every index would still be
        // 0.
        this.version = version;
        setupConstants(version);
        try {
            // The device type is stored as read, without the range check that setDeviceType
            // applies.
            this.deviceType = message[DEVICE_TYPE_INDEX + offset];
            byte[] address = new byte[ALL_ZEROS_ADDRESS.length];
            System.arraycopy(message, IP_ADDRESS_INDEX + offset, address, 0, address.length);
            if (TestUtil.byteArraysEqual(ALL_ZEROS_ADDRESS, address)) {
                this.ipAddress = new IPAddress("0.0.0.0");
            } else {
                byte[] ipMapped = new byte[IPv4_MAPPED_PREFIX.length];
                System.arraycopy(address, 0, ipMapped, 0, IPv4_MAPPED_PREFIX.length);
                if (!TestUtil.byteArraysEqual(IPv4_MAPPED_PREFIX, ipMapped)) {
                    throw new IllegalArgumentException("IPv6 addresses (other than IPv4-mapped IPv6 addresses) " +
                        "are not supported yet.");
                } else {
                    // Only an IPv4-mapped address gets here; IPAddress is built from the bytes
                    // after the 12-byte prefix, at message index 13 + offset.
                    this.ipAddress = new IPAddress(message, IP_ADDRESS_INDEX + offset + IPv4_MAPPED_PREFIX.length);
                }
            }
            // A type other than Ethernet or PPP, such as UNKNOWN, leaves the type-specific fields
            // unread and at their Java defaults (null, 0).
            this.connectionType = message[CONNECTION_TYPE_INDEX + offset];
            if (this.connectionType == CONNECTION_TYPE_ETHERNET) {
                this.ethernetMacAddress = new EtherAddress(message, ETHERNET_MAC_INDEX + offset);
            } else if (this.connectionType == CONNECTION_TYPE_PPP) {
                this.pppLinkSpeed = ByteUtil.getMultiByte(message, PPP_LINK_SPEED_INDEX + offset, PPP_LINK_SPEED_LENGTH);
                // With offset 0 the phone number runs from index 22 to the end of the array, so
                // any trailing bytes become part of it; the bytes are decoded with the platform
                // default charset.
                int phoneIndex = PPP_PHONE_NUMBER_INDEX + offset;
                int phoneLength = message.length - phoneIndex;
                this.pppPhoneNumber = new String(message, phoneIndex, phoneLength);
            }
        } catch (Exception e) {
            // Every failure, including the IPv6 rejection above and an index out of bounds on a
            // short array, is rewrapped here as an IllegalArgumentException carrying the original
            // exception's text.
            throw new IllegalArgumentException("Exception received while parsing the data: " + e);
        }
    }

    /**
     * Every version falls into the single case, so all instances share one layout: device type at
     * 0, IP address at 1–16, connection type at 17, and type-specific data from 18. That gives 18
     * bytes for UNKNOWN, 24 for Ethernet (6-byte MAC at 18) and 22 plus the phone length for PPP
     * (4-byte speed at 18, phone at 22).
     */
    private void setupConstants(int version) {
        switch (version) {
            default: case 0x120:
                // The IP address field is IPv6-sized
                IP_ADDRESS_LENGTH = 16;
                CONNECTION_TYPE_INDEX = IP_ADDRESS_INDEX + IP_ADDRESS_LENGTH;
                TYPE_SPECIFIC_INDEX = CONNECTION_TYPE_INDEX + CONNECTION_TYPE_LENGTH;
                UNKNOWN_CONNECTION_MESSAGE_LENGTH = TYPE_SPECIFIC_INDEX;
                ETHERNET_MAC_INDEX = TYPE_SPECIFIC_INDEX;
                ETHERNET_CONNECTION_MESSAGE_LENGTH = ETHERNET_MAC_INDEX + ETHERNET_MAC_LENGTH;
                PPP_LINK_SPEED_INDEX = TYPE_SPECIFIC_INDEX;
                PPP_PHONE_NUMBER_INDEX = PPP_LINK_SPEED_INDEX + PPP_LINK_SPEED_LENGTH;
                break;
        }
    }

    public byte getDeviceType() {
        if (deviceType == DEVICE_TYPE_INVALID) {
            throw new UnsupportedOperationException("Device type is not initialized.");
        }
        return deviceType;
    }

    public void setDeviceType(byte deviceType) {
        // Bytes are signed, so (byte) 0xFF arrives as -1 and fails the lower bound; only 0 and 1
        // are accepted.
        if (deviceType < FIRST_DEVICE_TYPE || deviceType > LAST_DEVICE_TYPE) {
            throw new IllegalArgumentException("Device type must be between " + FIRST_DEVICE_TYPE + " and " +
                LAST_DEVICE_TYPE + " (inclusive).");
        }
        this.deviceType = deviceType;
    }

    public IPAddress getIPAddress() {
        if (ipAddress == null) {
            throw new UnsupportedOperationException("IP address uninitialized");
        }
        return ipAddress;
    }

    public void setIPAddress(IPAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public byte getConnectionType() {
        if (connectionType == CONNECTION_TYPE_INVALID) {
            throw new UnsupportedOperationException("Connection type is not initialized.");
        }
        return connectionType;
    }

    public void setConnectionType(byte connectionType) {
        // Changing the type does not clear Ethernet or PPP values set earlier; they stay in the
        // fields but become unreachable through the getters.
        if (connectionType < FIRST_CONNECTION_TYPE || connectionType > LAST_CONNECTION_TYPE) {
            throw new IllegalArgumentException("Connection type must be between " + FIRST_CONNECTION_TYPE +
                " and " + LAST_CONNECTION_TYPE + " (inclusive).");
        }
        this.connectionType = connectionType;
    }

    public EtherAddress getEthernetMacAddress() {
        if (connectionType != CONNECTION_TYPE_ETHERNET) {
            throw new UnsupportedOperationException("Connection type must be Ethernet.");
        }
        if (ethernetMacAddress == null) {
            throw new UnsupportedOperationException("Not initialized.");
        }
        return ethernetMacAddress;
    }

    public void setEthernetMacAddress(EtherAddress macAddress) {
        // Requires setConnectionType(CONNECTION_TYPE_ETHERNET) first; the same order rule holds
        // for all PPP setters and getters below.
        if (connectionType != CONNECTION_TYPE_ETHERNET) {
            throw new UnsupportedOperationException("Connection type must be Ethernet.");
        }
        this.ethernetMacAddress = macAddress;
    }

    public int getPPPLinkSpeed() {
        if (connectionType != CONNECTION_TYPE_PPP) {
            throw new UnsupportedOperationException("Connection type must be PPP.");
        }
        if (pppLinkSpeed == PPP_LINK_SPEED_INVALID) {
            throw new UnsupportedOperationException("Not initialized.");
        }
        // The value is held as a long so that the -1 sentinel stays distinct, and it is narrowed
        // to int on return.
        return (int) pppLinkSpeed;
    }

    public void setPPPLinkSpeed(int linkSpeed) {
        if (connectionType != CONNECTION_TYPE_PPP) {
            throw new UnsupportedOperationException("Connection type must be PPP.");
        }
        this.pppLinkSpeed = linkSpeed;
    }

    public String getPPPPhoneNumber() {
        if (connectionType != CONNECTION_TYPE_PPP) {
            throw new UnsupportedOperationException("Connection type must be PPP.");
        }
        if (pppPhoneNumber == null) {
            throw new UnsupportedOperationException("Not initialized.");
        }
        return pppPhoneNumber;
    }

    public void setPPPPhoneNumber(String phoneNumber) {
        if (connectionType != CONNECTION_TYPE_PPP) {
            throw new UnsupportedOperationException("Connection type must be PPP.");
        }
        this.pppPhoneNumber = phoneNumber;
    }

    public boolean hasPPPPhoneNumberDialingPrefix() {
        if (connectionType != CONNECTION_TYPE_PPP) {
            throw new UnsupportedOperationException("Connection type must be PPP.");
        }
        if (pppPhoneNumber == null) {
            throw new UnsupportedOperationException("Not initialized.");
        }
        // Answers true when the number contains a comma or a "w" as StringUtil.contains reports;
        // for example, "9,5551234" gives true.
        return StringUtil.contains(getPPPPhoneNumber(), ",") ||
                StringUtil.contains(getPPPPhoneNumber(), "w");
    }

    /**
     * Get the message as a byte array.
     */
    public byte[] getMessage() {
        if (deviceType == DEVICE_TYPE_INVALID) {
            throw new UnsupportedOperationException("Device type is not initialized.");
        }
        if (ipAddress == null) {
            throw new UnsupportedOperationException("IP address is not initialized.");
        }
        // This switch only checks preconditions; UNKNOWN needs no extra fields, and any other raw
        // byte read by the parser reaches the default case of the next switch.
        switch(connectionType) {
            case CONNECTION_TYPE_INVALID:
                throw new UnsupportedOperationException("Connection type is not initialized.");
            case CONNECTION_TYPE_ETHERNET:
                if (ethernetMacAddress == null) {
                    throw new UnsupportedOperationException("Ethernet MAC address is not initialized.");
                }
                break;
            case CONNECTION_TYPE_PPP:
                if (pppLinkSpeed == PPP_LINK_SPEED_INVALID) {
                    throw new UnsupportedOperationException("PPP link speed is not initialized.");
                }
                if (pppPhoneNumber == null) {
                    throw new UnsupportedOperationException("PPP phone number is not initialized.");
                }
                break;
        }

        byte[] message = null;
        switch (connectionType) {
            case CONNECTION_TYPE_UNKNOWN:
                message = new byte[UNKNOWN_CONNECTION_MESSAGE_LENGTH];
                break;
            case CONNECTION_TYPE_ETHERNET:
                message = new byte[ETHERNET_CONNECTION_MESSAGE_LENGTH];
                break;
            case CONNECTION_TYPE_PPP:
                // The buffer is sized from the phone number's character count; for example,
                // "5551234" gives 22 + 7 = 29 bytes.
                message = new byte[PPP_PHONE_NUMBER_INDEX + pppPhoneNumber.length()];
                break;
            default:
                throw new UnsupportedOperationException("Connection type " + connectionType + " is not supported.");
        }
        message[DEVICE_TYPE_INDEX] = deviceType;

        // Copy the IPv4-mapped prefix first
        System.arraycopy(IPv4_MAPPED_PREFIX, 0, message, IP_ADDRESS_INDEX, IPv4_MAPPED_PREFIX.length);

        // Copy the IP address bytes to the message
        ipAddress.getBytes(message, IP_ADDRESS_INDEX + IPv4_MAPPED_PREFIX.length);

        message[CONNECTION_TYPE_INDEX] = connectionType;
        if (connectionType == CONNECTION_TYPE_ETHERNET) {
            ethernetMacAddress.getBytes(message, ETHERNET_MAC_INDEX);
        } else if (connectionType == CONNECTION_TYPE_PPP) {
            // The speed is written as 4 bytes at index 18, matching the width the parser reads
            // with getMultiByte.
            ByteUtil.setMultiByte(message, PPP_LINK_SPEED_INDEX, PPP_LINK_SPEED_LENGTH, (int) pppLinkSpeed);
            byte[] phoneAsBytes = pppPhoneNumber.getBytes();
            System.arraycopy(phoneAsBytes, 0, message, PPP_PHONE_NUMBER_INDEX, phoneAsBytes.length);
        }
        return message;
    }

    public String toString() {
         StringBuilder sb = new StringBuilder();
        // A device type outside the three named cases adds no text, so the result then starts with
        // " / ".
        switch (deviceType) {
            case DEVICE_TYPE_INVALID:
                sb.append("Invalid device type");
                break;
            case DEVICE_TYPE_DEVSIM:
                sb.append("DevSim");
                break;
            case DEVICE_TYPE_DEVREACH:
                sb.append("DevReach");
                break;
        }
        sb.append(" / ");
        // A null address is skipped with its separator, so the summary still builds for a partly
        // filled message.
        if (ipAddress != null) {
            sb.append(ipAddress.toString());
            sb.append(" / ");
        }
        switch (connectionType) {
            case CONNECTION_TYPE_INVALID:
                sb.append("Invalid connection type");
                break;
            case CONNECTION_TYPE_UNKNOWN:
                sb.append("Unknown connection type");
                break;
            case CONNECTION_TYPE_ETHERNET:
                sb.append("Ethernet");
                if (ethernetMacAddress != null) {
                    sb.append(" (");
                    sb.append(ethernetMacAddress.toString());
                    sb.append(")");
                }
                break;
            case CONNECTION_TYPE_PPP:
                sb.append("PPP (");
                // Only the 0 sentinel is printed as "unknown link speed"; any other stored value,
                // including -1, is printed as a number followed by " bps". A null phone number is
                // printed as "null".
                if (pppLinkSpeed == PPP_LINK_SPEED_UNKNOWN) {
                    sb.append("unknown link speed,");
                } else {
                    sb.append(pppLinkSpeed);
                    sb.append(" bps,");
                }
                sb.append(" number dialed: ");
                sb.append(pppPhoneNumber);
                sb.append(")");
                break;
        }
        return sb.toString();
    }

}
