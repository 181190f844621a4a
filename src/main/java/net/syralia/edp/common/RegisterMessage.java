package net.syralia.edp.common;

import net.syralia.util.lang.ByteUtil;

/**
 * A RegisterMessage is a Message sent from a specific device to a directory
 * containing that device's IP address and MAC address.
 * 
 */
public class RegisterMessage {
  
  /**
   * Constant for the offset for the IP field.
   */
  private static final int IP_OFFSET = 0;
  
  
  /**
   * Constant for the size of the IP field.
   */
  private static final int IP_SZ = 4;
  
  
  /**
   * Constant for the offset for the MAC field.
   */
  private static final int MAC_OFFSET = IP_SZ;
  
  
  /**
   * Constant for the size of the MAC field.
   */
  private static final int MAC_SZ = 6;
  
  
  /**
   * The size in bytes of the RegisterMessage.
   */
  public static final int MESSAGE_SIZE = IP_SZ + MAC_SZ;
  
  
  /**
   * The IP address of the device that sent this RegisterMessage.
   */
  private byte[] ipAddr = null;
  
  
  /**
   * The MAC address of the device that sent this RegisterMessage.
   */
  private byte[] macAddr = null;
  
  
  /**
   * Constructs a RegisterMessage from a byte array of the correct length.
   * @param data The data to use to construct the RegisterMessage.
   * @throws Exception When the data is not the correct size.
   */
  public RegisterMessage( byte[] data ) throws Exception {
    // The input must be exactly 10 bytes: the IP address in bytes 0 to 3, then the MAC address in
    // bytes 4 to 9.
    if( data.length != MESSAGE_SIZE ) {
      String es = "Incorrect data size: should be ";
      es += Integer.toString( MESSAGE_SIZE );
      es += ", was ";
      es += data.length;
      es += ".";
      throw( new Exception( es ) );
    }
    
    ipAddr = new byte[ IP_SZ ];
    // The fields get their own copies, so later changes to data do not affect this object.
    System.arraycopy( data, IP_OFFSET, ipAddr, 0, IP_SZ );
    macAddr = new byte[ MAC_SZ ];
    System.arraycopy( data, MAC_OFFSET, macAddr, 0, MAC_SZ );
  }
  
  
  /**
   * Constructs a RegisterMessage from the two given byte arrays. 
   * 
   * @param ipAddr The IP address for the new RegisterMessage.
   * @param macAddr The MAC address for the new RegisterMessage.
   */
  public RegisterMessage( byte[] ipAddr, byte[] macAddr ) {
    if( ipAddr.length != IP_SZ ) {
      throw
      new RuntimeException( "IP address must be " + IP_SZ + " bytes long." );
    }
    // The arrays are stored as given, so a caller who changes them later also changes this
    // message.
    this.ipAddr = ipAddr;
    
    if( macAddr.length != MAC_SZ ) {
      throw
      new RuntimeException( "Mac address must be " + MAC_SZ + " bytes long." );
    }
    this.macAddr = macAddr;
  }
  
  
  /**
   * Retrieves the IP address.
   * @return The IP address.
   */
  public byte[] getIpAddr() {
    return( ipAddr );
  }
  
  
  /**
   * Retrieves the MAC address.
   * @return The MAC address.
   */
  public byte[] getMacAddr() {
    return( macAddr );
  }
  
  
  /**
   * Retrieves the message payload corresponding to this object.
   * @return The message payload.
   */
  public byte[] getMessage() {
    // Rebuilds the same 10-byte layout that the byte-array constructor accepts.
    byte[] msg = new byte[ MESSAGE_SIZE ];
    System.arraycopy( ipAddr, 0, msg, 0, ipAddr.length );
    System.arraycopy( macAddr, 0, msg, ipAddr.length, macAddr.length );
    return( msg );
  }
  
  
  /**
   * Converts the IP address to a String
   * @return The IP address as a String
   */
  public String ipString() {
    String result = "";
    for( int i = 0; i < ipAddr.length; i++ ) {
      result += ByteUtil.getMultiByte( ipAddr, i, 1 ) + ".";
    }
    // Drops the trailing dot. The array is never empty, because both constructors require 4 bytes.
    result = result.substring( 0, result.length() - 1 );
    return( result );
  }
  
  
  /**
   * Converts the MAC address to a String
   * @return The MAC address as a String
   */
  public String macString() {
    String result = "";
    for( int i = 0; i < macAddr.length; i++ ) {
      result += ByteUtil.toHexString( macAddr[ i ] ) + ":";
    }
    // Drops the trailing colon. Both constructors require 6 bytes.
    result = result.substring( 0, result.length() - 1 );
    return( result );
  }
}
