package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.OutgoingMessageReceiver;

/**
 * A SecurityEnforcer that requires the message-passing scheme from its settings. Receivers left
 * null by a constructor must be set with the setters before start, or start throws.
 */
public class SecurityEnforcerMP extends SecurityEnforcer {

  
  /**
   * Constructs a SecurityEnforcerMP with the given SecuritySchemeSettings.
   * 
   * @param settings The SecuritySchemeSettings for this SecurityEnforcerMP.
   */
  public SecurityEnforcerMP( SecuritySchemeSettings settings ) {
    // Both receivers start out null and must be set before start.
    super( null, null, settings );
  }
  
  
  /**
   * Constructs a SecurityEnforcerMP with the given IncomingMessageReceiver and
   * SecuritySchemeSettings.
   * 
   * @param imr The IncomingMessageReceiver above this SecurityEnforcerMP.
   * @param settings The SecuritySchemeSettings for this SecurityEnforcerMP.
   */
  public SecurityEnforcerMP( IncomingMessageReceiver imr, 
                             SecuritySchemeSettings settings ) {
    super( imr, null, settings );
  }
  
  
  /**
   * Constructs a SecurityEnforcerMP with the given OutgoingMessageReceiver and
   * SecuritySchemeSettings.
   * 
   * @param omr The OutgoingMessageReceiver below this SecurityEnforcerMP.
   * @param settings The SecuritySchemeSettings for this SecurityEnforcerMP.
   */
  public SecurityEnforcerMP( OutgoingMessageReceiver omr, 
                             SecuritySchemeSettings settings ) {
    super( null, omr, settings );
  }
  
  
  /**
   * Constructs a SecurityEnforcerMP with the given IncomingMessageReceiver and
   * OutgoingMessageReceiver and SecuritySchemeSettings.
   * 
   * @param imr The IncomingMessageReceiver above this SecurityEnforcerMP.
   * @param omr The OutgoingMessageReceiver below this SecurityEnforcerMP.
   * @param settings The SecuritySchemeSettings for this SecurityEnforcerMP.
   */
  public SecurityEnforcerMP( IncomingMessageReceiver imr, 
                             OutgoingMessageReceiver omr,
                             SecuritySchemeSettings settings ) {
    super( imr, omr, settings );
  }

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecurityEnforcer#getSchema()
   */
  public byte getSchema() {
    // Read from settings on every message rather than cached, so a later change to the settings
    // applies to the next message.
    return settings.getMessagePassingScheme();
  }
}
