/*
 * Checks a Security object by registering one dummy as both its outgoing and incoming receiver,
 * then pushing messages of 0, 1 and 7 payload bytes through it in each direction. The static test
 * field is set before each call so the callbacks know which expected data to compare. Outgoing
 * messages must come back with a leading zero byte in front of the payload, and incoming messages
 * that carry that byte must arrive with it removed. The first mismatch logs and ends the process.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.Security;
import net.syralia.util.TestUtil;
import net.syralia.util.log.Log;

/**
 * This class provides a test for class Security.
 * 
 * Test Cases:
 * Outgoing Messages with Length 0, 1 and many.
 * Incoming Messages with Length 0, 1 and many.
 * 
 */
public class TestSecurity implements OutgoingMessageReceiver,
                                     IncomingMessageReceiver {
  
  /**
   * Case selectors, one for each payload length: 0, 1 and 7 bytes.
   */
  private static final int TEST_0 = 0;
  private static final int TEST_1 = 1;
  private static final int TEST_MANY = 2;

  
  /**
   * Shared between main and both callbacks; main must set it before each send, or the callback
   * checks against the wrong expected data.
   */
  private static int test;
  
  /**
   * Each plain payload has an "e" form holding one zero byte followed by the same payload, as fed
   * to the incoming side.
   */
  private static byte[] d0, d0e, d1, d1e, dMany, dManye;
  
  
  /**
   * Executes this test.
   * 
   * @param args Not used.
   */
  public static void main( String[] args ) {
    TestSecurity dummy = new TestSecurity();
    Security s = new Security();
    
    s.setOutgoingMessageReceiver( dummy );
    s.setIncomingMessageReceiver( dummy );
    
    d0 = new byte[0];
    MessageImpl mi0 = new MessageImpl( d0 );
    
    // One zero byte and no payload, the incoming counterpart of d0.
    d0e = new byte[1];
    d0e[0] = 0;
    MessageImpl mi0e = new MessageImpl( d0e );
    
    d1 = new byte[1];
    d1[0] = 0x0D;
    MessageImpl mi1 = new MessageImpl( d1 );
    
    d1e = new byte[2];
    d1e[0] = 0;
    d1e[1] = 0x0D;
    MessageImpl mi1e = new MessageImpl( d1e );
    
    dMany = new byte[7];
    for( int i = 0; i < dMany.length; i++ ) {
      dMany[i] = (byte)( 0x0E + i );
    }
    MessageImpl miMany = new MessageImpl( dMany );
    
    // The loop starts at 1, so index 0 keeps Java's default 0 as the leading byte; index i gets
    // 0x0E + i - 1, so dManye[1..7] equals dMany[0..6].
    dManye = new byte[8];
    for( int i = 1; i < dManye.length; i++ ) {
      dManye[i] = (byte)( 0x0E + i - 1 );
    }
    MessageImpl miManye = new MessageImpl( dManye );
    
    // Now, run the tests
    test = TEST_0;
    // The first three calls test the outgoing direction, where each result should gain a leading
    // 0.
    s.receiveOutgoingMessage( mi0 );
    
    test = TEST_1;
    s.receiveOutgoingMessage( mi1 );
    
    test = TEST_MANY;
    s.receiveOutgoingMessage( miMany );
    
    // The last three calls test the incoming direction, where the leading 0 should be removed.
    test = TEST_0;
    s.receiveIncomingMessage( mi0e );
    
    test = TEST_1;
    s.receiveIncomingMessage( mi1e );
    
    test = TEST_MANY;
    s.receiveIncomingMessage( miManye );
  }
  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.OutgoingMessageReceiver#
   * receiveOutgoingMessage(net.syralia.edp.common.message.Message)
   */
  public void receiveOutgoingMessage( Message message ) {
    
    byte[] data = message.getData();
    
    // Checked for every case before the switch, since each outgoing message must start with 0.
    if( data[0] != 0 ) {
      fail( "Expected security type zero (plaintext)." );
    }
    
    switch( test ) {
      case TEST_0:
        if( data.length != 1 ) {
          fail( "Expected length 1 for encrypted outgoing message 0" );
        }
        break;        
      case TEST_1:
        if( data.length != 2 ) {
          fail( "Expected length 1 for encrypted outgoing message 0" );
        }
        if( data[1] != 0x0D ) {
          fail( "Expected value 13 for outgoing message 1" );
        }
        break;
      case TEST_MANY:
        // 8 is 1 leading byte plus 7 payload bytes; data[i+1] is compared with the same formula
        // that built dMany, so i = 0 expects 0x0E at data[1].
        if( data.length != 8 ) {
          fail( "Expected length 1 for encrypted outgoing message 0" );
        }
        for( int i = 0; i < dMany.length; i++ ) {
          if( data[i+1] != ( (byte)( 0x0E + i ) ) ) {
            fail( "Expected value " + (byte)( 0x0E + i ) + 
                  " for outgoing message many, spot " + i );
          }
        }
        break;
      default:
        fail( "Unknown test " + test );
    }
    

  }
  

  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.IncomingMessageEnd#
   * receiveIncomingMessage(net.syralia.edp.common.message.Message)
   */
  public void receiveIncomingMessage( Message message ) {
    byte[] data = message.getData();
    
    switch( test ) {
      case TEST_0:
        // The whole array must equal the unprefixed original; for example, mi1e {0, 0x0D} must
        // arrive as {0x0D}.
        if( !TestUtil.byteArraysEqual( data, d0 ) ) {
          fail( TestUtil.generateComparison( data, d0 ) );
        }
        break;
      case TEST_1:
        if( !TestUtil.byteArraysEqual( data, d1 ) ) {
          fail( TestUtil.generateComparison( data, d1 ) );
        }
        break;
      case TEST_MANY:
        if( !TestUtil.byteArraysEqual( data, dMany ) ) {
          fail( TestUtil.generateComparison( data, dMany ) );
        }
        break;
      default:
        fail( "Unknown test " + test );
    }
  }
  

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.ModuleLifecycle#start()
   */
  public void start() {
    // No processing
  }
  

  /* (non-Javadoc)
   * @see net.syralia.edp.common.ModuleLifecycle#stop()
   */
  public void stop() {
    // No processing
  }
  
  

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.MessageEnd#
   * apply(net.syralia.edp.common.message.ReceiverVisitor)
   */
  public void apply( ReceiverVisitor v ) {
    // No processing    
  }
  
  
  /**
   * Exits with status -1, so the first failure stops all later cases; a run that ends normally
   * means every check passed.
   */
  private static void fail( String s ) {
    Log.log( null, s, 8, 16900 );
    System.exit( -1 );
  }
}
