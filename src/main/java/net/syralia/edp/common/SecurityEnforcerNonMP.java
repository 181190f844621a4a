package net.syralia.edp.common;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.OutgoingMessageReceiver;

/**
 * A SecurityEnforcer that requires the discovery scheme from its settings. Receivers left null by
 * a constructor must be set with the setters before start, or start throws.
 */
public class SecurityEnforcerNonMP extends SecurityEnforcer {

  
  /**
   * Constructs a SecurityEnforcerNonMP with the given 
   * SecuritySchemeSettings.
   * 
   * @param settings The SecuritySchemeSettings for this 
   * SecurityEnforcerNonMP.
   */
  public SecurityEnforcerNonMP( SecuritySchemeSettings settings ) {
    // Both receivers start out null and must be set before start.
    super( null, null, settings );
  }
  
  
  /**
   * Constructs a SecurityEnforcerNonMP with the given 
   * IncomingMessageReceiver and SecuritySchemeSettings.
   * 
   * @param imr The IncomingMessageReceiver above this 
   * SecurityEnforcerNonMP.
   * @param settings The SecuritySchemeSettings for this 
   * SecurityEnforcerNonMP.
   */
  public SecurityEnforcerNonMP( IncomingMessageReceiver imr, 
                             SecuritySchemeSettings settings ) {
    super( imr, null, settings );
  }
    
  
  /**
   * Constructs a SecurityEnforcerNonMP with the given 
   * OutgoingMessageReceiver and SecuritySchemeSettings.
   * 
   * @param omr The OutgoingMessageReceiver below this 
   * SecurityEnforcerNonMP.
   * @param settings The SecuritySchemeSettings for this 
   * SecurityEnforcerNonMP.
   */
  public SecurityEnforcerNonMP( OutgoingMessageReceiver omr, 
                                SecuritySchemeSettings settings ) {
    super( null, omr, settings );
  }
  
    
  /**
   * Constructs a SecurityEnforcerNonMP with the given 
   * IncomingMessageReceiver, OutgoingMessageReceiver, and 
   * SecuritySchemeSettings.
   * 
   * @param imr The IncomingMessageReceiver above this 
   * SecurityEnforcerNonMP.
   * @param omr The OutgoingMessageReceiver below this 
   * SecurityEnforcerNonMP.
   * @param settings The SecuritySchemeSettings for this 
   * SecurityEnforcerNonMP.
   */
  public SecurityEnforcerNonMP( IncomingMessageReceiver imr, 
                             OutgoingMessageReceiver omr,
                             SecuritySchemeSettings settings ) {
    super( imr, omr, settings );
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecurityEnforcer#getSchema()
   */
  public byte getSchema() {
    // Read from settings on every call rather than cached, so a later change to the settings
    // applies to the next message.
    return settings.getDiscoveryScheme();
  }
}
