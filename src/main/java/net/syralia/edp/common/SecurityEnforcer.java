package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.log.Log;

/**
 * Sits between an upper IncomingMessageReceiver and a lower OutgoingMessageReceiver. It tags
 * outgoing messages with the required scheme and rejects incoming messages that carry a different
 * one. A subclass picks the scheme through getSchema.
 */
public abstract class SecurityEnforcer implements MessageBridge {

  
  /**
   * A shared instance of SecurityConstants, to shorten some
   * expressions
   */
  private static final SecurityConstants SC = new SecurityConstants();
  
  
  
  /**
   * The IncomingMessageReceiver above this SecurityEnforcer.
   */
  private IncomingMessageReceiver imr;
  
  
  /**
   * The OutgoingMessageReceiver below this SecurityEnforcer.
   */
  private OutgoingMessageReceiver omr;
  
  
  /**
   * Whether this SecurityEnforcer has been started.
   */
  private boolean started;

  
  /**
   * The settings to use for the security scheme negotiation.
   */
  protected SecuritySchemeSettings settings;


  /**
   * Constructs a SecurityEnforcer with the given IncomingMessageReceiver,
   * OutgoingMessageReceiver, and SecuritySchemeSettings.
   * 
   * @param imr The IncomingMessageReceiver above this SecurityEnforcer.
   * @param omr The OutgoingMessageReceiver below this SecurityEnforcer.
   * @param settings The SecuritySchemeSettings for this SecurityEnforcer.
   */
  protected SecurityEnforcer( IncomingMessageReceiver imr,
                              OutgoingMessageReceiver omr,
                              SecuritySchemeSettings settings ) {
    this.imr = imr;
    this.omr = omr;
    this.started = false;
    this.settings = settings;
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.MessageBridge#
   * setOutgoingMessageReceiver(net.syralia.edp.common.message.
   * OutgoingMessageReceiver)
   */
  public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr ) {
    this.omr = omr;
  }
  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.MessageBridge#
   * setIncomingMessageReceiver(net.syralia.edp.common.message.
   * IncomingMessageReceiver)
   */
  public void setIncomingMessageReceiver( IncomingMessageReceiver imr ) {
    this.imr = imr;
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.OutgoingMessageReceiver#
   * receiveOutgoingMessage(net.syralia.edp.common.message.Message)
   */
  public void receiveOutgoingMessage( Message message ) {
    // Add the parameters
    if( ( (Byte)message.getParameter( "secure" ) ) == null ) {
      // Only fills in "secure" when it is absent, so a scheme set by an upper layer is kept. The
      // parameter must be a Byte, or the cast fails.
      message.setParameter( "secure", new Byte( getSchema() ) );
    }
    
    omr.receiveOutgoingMessage( message );
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.message.IncomingMessageEnd#
   * receiveIncomingMessage(net.syralia.edp.common.message.Message)
   */
  public void receiveIncomingMessage( Message message ) {
    // Find out about how the message is secured.
    Byte tmpMsgSchema 
      = (Byte)message.getParameter( "secure" );
    // An incoming message with no "secure" parameter counts as scheme 0.
    byte msgSchema = tmpMsgSchema == null ? 0 : 
                                            tmpMsgSchema.byteValue();
    
    // Check that the message scheme type is correct
    boolean applicationEnforced = 
      settings.isApplicationEnforcedMessagePassingSecurity(); 
    
    // When the application enforces security, any scheme passes. The receiver then learns this
    // through the "appEnforced" parameter.
    if( applicationEnforced == false && getSchema() != msgSchema ) {
      Log.log( this, "Incoming message is not of the required security. The " +
                     "incoming message requires '" + getSchema() + "' but '" +
                     msgSchema + "' was used.", 2, 8196 );
      
      // The rejected message is not passed up. A violation notice goes down through the lower
      // receiver instead.
      sendViolation();
      
      return; // *** EXIT ***
    }
    
    // Set the appEnforced parameter
    message.setParameter( "appEnforced", 
                          new Boolean( applicationEnforced ) );
    
    // Pass on the message
    imr.receiveIncomingMessage( message );
  }


  /**
   * Returns the scheme this enforcer requires, which is compared with each message's "secure"
   * parameter.
   */
  public abstract byte getSchema();


  /* (non-Javadoc)
   * @see net.syralia.edp.common.ModuleLifecycle#start()
   */
  public void start() {
    if( started ) {
      return;
    }
    if( imr == null ) {
      throw( new RuntimeException( "The IncomingMessageReceiver must be " +
                                   "set before Security can be started." ) );
    }
    if( omr == null ) {
      throw( new RuntimeException( "The OutgoingMessageReceiver must be set " +
                                   "before Security can be started." ) );
    }
    // Repeated calls return at once, so receivers are started only once.
    started = true;
    
    // The upper receiver is started before the lower one.
    imr.start();
    omr.start();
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
    v.visit( imr );
    v.visit( omr );
  }
  
    
  /**
   * Sends a message signifying a security violation.
   */
  private void sendViolation() {    
    // The payload is a single zero byte. The meaning is carried by the "secViolation" parameter.
    byte[] data = new byte[1];
    data[0] = 0;
    
    Message message = new MessageImpl( data );
    message.setParameter( "secViolation", new Boolean( true ) );
    
    omr.receiveOutgoingMessage( message );
    
    Log.log( this, "SecurityEnforcer detected security violation", 
             4, 8192 );
  }  
}
