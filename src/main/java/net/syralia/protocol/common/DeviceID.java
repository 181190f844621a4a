/*
 * Holds a fixed 16-byte device identifier and converts it to and from other forms. It can be built
 * from raw bytes, from a colon-separated Ethernet address, or from four dash-separated groups of
 * eight hex digits. An Ethernet address is spread into the upper eight bytes and the lower eight
 * stay zero. Equality and hashing use the byte values, and toString prints the bytes as four
 * dash-separated groups. increment changes the bytes in place, so an ID used as a map key should
 * not be incremented while it is in the map.
 */
package net.syralia.protocol.common;

import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.net.EtherAddress;

/**
 * Unique device ID.
 * 
 */
public class DeviceID implements DeviceIdentifier
{
  /**
   * Every constructor leaves this at exactly ID_LENGTH bytes, which equals, hashCode, increment
   * and toString rely on when they index it without checks.
   */
  private byte [] id;

  private static final int ID_LENGTH = 16;
  private static final int SEGMENTS = 4;
  private static final int SEGMENT_LENGTH = 4;
  private static final int CHARS_PER_BYTE = 2;
  /**
   * Each segment is four bytes at two hex digits each, so a valid token has eight characters.
   */
  private static final int SEGMENT_LENGTH_CHARS = CHARS_PER_BYTE * SEGMENT_LENGTH;

  /**
   * @param rawID A 16 byte device ID used internally.
   */
  public DeviceID (byte [] rawID)
  {
    // Any other length is rejected, and the message also shows the supplied bytes decoded as a
    // string.
    if (rawID.length != ID_LENGTH)
    {
      String msg = "ID must be ";
      msg += ID_LENGTH;

      msg += (" bytes, however the supplied length is " 
          + rawID.length + "\n '" + new String (rawID) + "'");

      throw new IllegalArgumentException (msg);
    }

    // The bytes are copied into a fresh array, so later writes to the caller's array cannot change
    // this ID.
    id = new byte [ID_LENGTH];
    System.arraycopy (rawID, 0, id, 0, ID_LENGTH);
  }

  /**
   * @param formattedID External representation of ID
   *          or Ethernet Address of device in
   *          string form i.e. XX:XX:XX:XX:XX:XX 
   *          or ID in the form 
   *          FC190002-00000000-00000000-00000434
   */
  public DeviceID (String formattedID)
  {
    id = new byte [ID_LENGTH];

    // Any colon in the text selects the Ethernet-address path, and the text is upper-cased before
    // EtherAddress parses it.
    if (StringUtil.contains (formattedID, ":"))
    {
      EtherAddress ea = new EtherAddress (formattedID.toUpperCase());
      id = getIdBytes (ea); 
    }
    else
    {
      StringTokenizer tokenizer
        = new StringTokenizer (formattedID, "-");

      // StringTokenizer never returns empty tokens, so "A--B-C" counts as three segments and is
      // rejected here.
      int tokenCount = tokenizer.countTokens();

      if (tokenCount != SEGMENTS)
      {
        String msg = "Identifier must have ";
        msg += SEGMENTS;
        msg += " segments and supplied device ID \"";
        msg += formattedID + "\" has ";
        msg += tokenCount + ".";

        throw new IllegalArgumentException (msg);
      }

      int segment = 0;

      while (tokenizer.hasMoreTokens())
      {
        try
        {
          // A segment error is rethrown with a 1-based segment number, so a bad third token is
          // reported as "segment number 3".
          readSegment (tokenizer, segment, id);
        }
        catch (IllegalArgumentException ex)
        {
          String msg = "Problem with segment number ";
          msg += Integer.toString (segment + 1);
          msg += " in ";
          msg += formattedID + ": ";
          msg += ex.getMessage();
          throw new IllegalArgumentException (msg);
        }

        ++segment;
      }
    }
  }

  /**
   * Sets bytes [n, n + SEGMENT_LENGTH - 1] of ID from next token.
   * 
   * @param tokenizer Source of the segment tokens.
   * @param segment Index of four bytes in ID.
   * @param id The ID itself.
   * 
   * @throws IllegalArgumentException Details of erroneous token.
   */
  private static void readSegment (StringTokenizer tokenizer, 
      int segment, byte [] id)
  {
    String token = tokenizer.nextToken();

    int charCount = token.length();
    // Each token must be exactly eight characters long, and the message uses "character" only for
    // a one-character token.
    if (charCount != SEGMENT_LENGTH_CHARS)
    {
      String msg = "Segment must have ";
      msg += SEGMENT_LENGTH_CHARS;

      String pluralization;

      if (charCount == 1)
        pluralization = "";
      else
        pluralization = "s";

      msg += " characters and this segment has ";
      msg += charCount;
      msg += " character" + pluralization + ".";

      throw new IllegalArgumentException (msg);
    }

    // Translate the individual hexadecimal digits
    // to the actual byte they represent.
    for (int i = 0; i < SEGMENT_LENGTH; ++i)
    {
      String hexDigits = token.substring (i * CHARS_PER_BYTE,
          (i + 1) * CHARS_PER_BYTE);

      byte byteValue;

      try
      {
        byteValue = ByteUtil.parseHexByte (hexDigits);
      }
      catch (IllegalArgumentException ex)
      {
        String msg = "Problem with byte number ";
        msg += Integer.toString (i + 1);
        msg += ": ";
        msg += ex.getMessage();
        throw new IllegalArgumentException (msg);
      }

      // The segment index picks a block of four bytes: segment 2 with i = 3 writes id[11].
      id [segment * SEGMENT_LENGTH + i] = byteValue;
    }
  }

  /**
   * @param etherAddress Address to derive ID from.
   */
  public DeviceID (EtherAddress etherAddress)
  {
    if (etherAddress == null)
    {
      throw new NullPointerException ("EtherAddress may not be null.");
    }

    id = getIdBytes (etherAddress);
  }

  /**
   * Derives an ID from an EtherAddress.
   * 
   * @param ea Address to be derived from.
   */
  private static byte [] getIdBytes (EtherAddress ea)
  {
    // Bytes 0 to 7 are never assigned and stay zero.
    byte [] id = new byte [ID_LENGTH];

    byte [] eaBytes = ea.getBytes();

    // Use a constant address qualifier.
    id [8] = eaBytes [0];
    id [9] = eaBytes [1];
    id [10] = eaBytes [2];

    // Use a constant value.
    id [11] = (byte) 0xFF;
    id [12] = (byte) 0xFF;

    // MAC address within address qualifier
    id [13] = eaBytes [3];
    id [14] = eaBytes [4];
    id [15] = eaBytes [5];

    return id;
  }

  @Override
  public boolean equals (Object arg)
  {
    if (arg == null)
      return false;
    else if (!(arg instanceof DeviceID))
      return false;

    DeviceID otherID = (DeviceID) arg;

    for (int i = 0; i < ID_LENGTH; ++i)
    {
      if (id [i] != otherID.id [i])
        return false;
    }  

    return true; 
  }

  @Override
  public int hashCode()
  {
    int value = 0;
    for (int i = 0; i < ID_LENGTH; ++i)
    {
      // Bytes are sign-extended before the shift, and index modulo 4 shifts them by 0, 8, 16 or 24
      // bits, so a 1 at index 5 adds 256.
      value = value + (id [i] << ((i % 4) * 8)); 
    }

    return value; 
  }

  public byte [] getBytes()
  {
    byte [] copy = new byte [ID_LENGTH];

    System.arraycopy (id, 0, copy, 0, ID_LENGTH);
    return copy;  
  }

  public void increment()
  {
    int which = ID_LENGTH - 1;
    increment (which);
  }

  private void increment (int which)
  {
    // The old value is saved because a byte that was 0xFF wraps to 0x00 and must carry into the
    // byte to its left. For example, ...00 FF becomes ...01 00, and a carry out of index 0 is
    // dropped, so an all-0xFF ID wraps to all zeros.
    byte temp = id [which];
    ++id [which];

    if (temp == (byte) 0xFF)
    {
      if (which > 0)
      {
        increment (which - 1);
      }
    }
  }

  public String toString()
  {
    StringBuilder b = new StringBuilder();

    ByteUtil.appendHexByte (b, id [0]);
    ByteUtil.appendHexByte (b, id [1]);
    ByteUtil.appendHexByte (b, id [2]);
    ByteUtil.appendHexByte (b, id [3]);
    b.append ("-");
    ByteUtil.appendHexByte (b, id [4]);
    ByteUtil.appendHexByte (b, id [5]);
    ByteUtil.appendHexByte (b, id [6]);
    ByteUtil.appendHexByte (b, id [7]);
    b.append ("-");
    ByteUtil.appendHexByte (b, id [8]);
    ByteUtil.appendHexByte (b, id [9]);
    ByteUtil.appendHexByte (b, id [10]);
    ByteUtil.appendHexByte (b, id [11]);
    b.append ("-");
    ByteUtil.appendHexByte (b, id [12]);
    ByteUtil.appendHexByte (b, id [13]);
    ByteUtil.appendHexByte (b, id [14]);
    ByteUtil.appendHexByte (b, id [15]);

    return b.toString(); 
  }
}
