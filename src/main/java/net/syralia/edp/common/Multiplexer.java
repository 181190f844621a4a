package net.syralia.edp.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageEnd;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * Implements a multiplexer.
 * 
 */
public class Multiplexer implements IncomingMessageEnd {
  
  private static final int MP_LAYER = 16;

  
  private OutgoingMessageReceiver omr;
  
  
  /**
   * Maps each subchannel code, as an Integer, to the MultiplexerSubchannel that handles it.
   */
  private Map subchannels;
  
  
  private boolean started;
  
  
  /**
   * Constructs a Multiplexer with no OutgoingMessageReceiver (it must be set
   * later).
   */
  public Multiplexer() {
    this(null);
  }
  
  
  /**
   * Constructs a Multiplexer with the given OutgoingMessageReceiver.
   * 
   * @param omr The OutgoingMessageReceiver for this Multiplexer.
   */
  public Multiplexer( OutgoingMessageReceiver omr ) {
    this.omr = omr;
    subchannels = new HashMap();
    started = false;
  }
  

  /**
   * Sets the OutgoingMessageReceiver. This may need to be used instead of the
   * constructor in cases where the OutgoingMessageReceiver must be constructed
   * with a reference to this Multiplexer in its constructor.
   * 
   * @param omr The OutgoingMessageReceiver.
   */
  public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr ) {
    this.omr = omr;
  }
  
  
  /**
   * Retrieves an OutgoingMessageEnd for a given subchannel. The only
   * way for an UpperLayerMessageReceiver to see messages from a subchannel is
   * to first call this method to obtain an object through which all outgoing
   * messages will be sent.
   * 
   * @param code The code used to distinguish the subchannel.
   * @return An OutgoingMessageEnd for sending outgoing messages over the given
   * subchannel.
   */
  public OutgoingMessageEnd getSubchannel( int code ) {
    // The code travels in a two-byte header, so only 0 to 65535 fit. This check only logs; the
    // subchannel is still registered.
    if( code < 0 || code > 65535 ) {
      Log.log( this, "Illegal code", 8, 8708 );
    }
    
    MultiplexerSubchannel mc = new MultiplexerSubchannel( this, code );
    // Registering a code that is already present replaces the earlier subchannel for that code.
    subchannels.put( new Integer( code ), mc );
    
    return( mc );
  }

  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.OutgoingMessageReceiver#
   * receiveOutgoingMessage(net.syralia.edp.common.message.Message, int)
   */
  public void receiveOutgoingMessage( Message message, int code ) {
    // Frames the payload behind a two-byte subchannel code. For example, code 3 with a 5-byte
    // payload gives a 7-byte message, with the code in bytes 0 and 1.
    int l = message.getLength();
    byte[] input = message.getData();
    byte[] data = new byte[ l + 2 ];
    
    ByteUtil.setMultiByte( data, 0, 2, code );
    System.arraycopy( input, 0, data, 2, l );
    
    MessageImpl mi = new MessageImpl( data );
    // Copies the parameters so the layer below sees the same parameters as the original message.
    mi.setAllParameters( message );
    omr.receiveOutgoingMessage( mi );
  }

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.IncomingMessageEnd#
   * receiveIncomingMessage(net.syralia.edp.common.message.Message)
   */
  public void receiveIncomingMessage( Message message ) {
    byte[] input = message.getData();
    
    // Anything shorter than the two-byte code header cannot be routed, so it is dropped.
    if( input.length < 2 ) {
      Log.log( this, "Must have at least 2 bytes in message.",
               4, 8708 );
      return;
    }
    
    // Reads the same two-byte field that receiveOutgoingMessage writes, then strips it from the
    // payload.
    int code = ByteUtil.getMultiByte( input, 0, 2 );
    int l2 = input.length - 2;
    byte[] data = new byte[ l2 ];
    System.arraycopy( input, 2, data, 0, l2 );
    MessageImpl mi = new MessageImpl( data );
    mi.setAllParameters( message );
    IncomingMessageReceiver imr = 
      (IncomingMessageReceiver)subchannels.get( new Integer( code ) );
      
    // Messages for codes with no registered subchannel are logged and dropped.
    if( imr == null ) {
      Log.log( this, "No subchannel found for code " + 
          Integer.toHexString( code ) + ".", 
               1, 8708 );
      return;
    }
    
    imr.receiveIncomingMessage( mi );    
  }
  

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.ModuleLifecycle#start()
   */
  public void start() {
    // Repeated calls return at once, so receivers are started only once.
    if( started ) {
      return;
    }
    if( omr == null ) {
      throw( new RuntimeException( "The OutgoingMessageReceiver must be set " +
                                   "before Security can be started." ) );
    }
    started = true;
    // The lower receiver is started before any subchannel.
    omr.start();

    Iterator iter = subchannels.values().iterator();
    while( iter.hasNext() ) {
      IncomingMessageReceiver imr = (IncomingMessageReceiver)iter.next();
      imr.start();
    }
  }
  

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.ModuleLifecycle#stop()
   */
  public void stop() { }
  
  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.MessageEnd#
   * apply(net.syralia.edp.common.message.ReceiverVisitor)
   */
  public void apply( ReceiverVisitor v ) {
    Iterator iter = subchannels.values().iterator();
    while( iter.hasNext() ) {
      IncomingMessageReceiver imr = (IncomingMessageReceiver)iter.next();
      v.visit( imr );
    }
    // Visits every subchannel first, then the lower receiver.
    v.visit( omr );
  }
}
