package net.syralia.edp.common;

import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.log.Log;

/**
 * Holds the scheme choices and key sizes. Any value not passed in comes from
 * DefaultSecuritySettings. Only construction runs validate.
 */
public class SecuritySettings implements SecuritySchemeSettings {

  /**
   * A shared instance of SecurityConstants, to shorten some
   * expressions
   */
  private static final SecurityConstants SC = new SecurityConstants();
  
  
  /**
   * The scheme for ID verification of peers to use. Defaults to the
   * value specified in the DefaultSecuritySettings class.
   */
  private byte idVerification = 
    DefaultSecuritySettings.getInstance().getAuthenticationScheme();
  
  
  /**
   * The scheme to use for non-MP security. Defaults to the default 
   * specified in the DefaultSecuritySettings class.
   */
  private byte nonMpSchema =
    DefaultSecuritySettings.getInstance().getDiscoveryScheme();
  
  
  /**
   * The scheme to use for MP security. Defaults to the default specified
   * in the DefaultSecuritySettings class.
   */
  private byte mpSchema = 
    DefaultSecuritySettings.getInstance().getMessagePassingScheme();
  
  
  /**
   * The maximum key size for encryption keys. Defaults to the default 
   * specified in the DefaultSecuritySettings class.
   */
  private byte keySizeMax =
    DefaultSecuritySettings.getInstance().getEncryptionKeySize();
  
  
  /**
   * The size of keys to use for encryption. Defaults to the maximum
   * key size.
   */
  private byte keySize = keySizeMax;
  
  
  /**
   * Whether the application enforces message passsing security.
   * Defaults to the default as specified in the DefaultSecuritySettings
   * class.
   */
  private boolean appEnforced = 
    DefaultSecuritySettings.getInstance()
    .isApplicationEnforcedMessagePassingSecurity();
        
  
  /**
   * Constructs a SecuritySettings object, initializing all fields to
   * the values provided in the DefaultSecuritySettings class.
   */
  public SecuritySettings() {
    // Uses only default values. validate still runs, so inconsistent defaults throw here.
    this( DefaultSecuritySettings.getInstance().getAuthenticationScheme(),
          DefaultSecuritySettings.getInstance().getDiscoveryScheme(),
          DefaultSecuritySettings.getInstance().getMessagePassingScheme() );
  }
  
  
  /**
   * Constructs a SecuritySettings object, initializing the given
   * fields to the given values, and initializing the "appEnforced" and
   * "keySize" fields to the values specified in the DefaultSecuritySettings
   * class.
   * 
   * @param idVerification The scheme for ID verification of peers
   * to use.
   * @param nonMpSchema The scheme to use for non-MP security.
   * @param mpSchema The scheme to use for MP security.
   */
  public SecuritySettings( byte idVerification,
                           byte nonMpSchema,
                           byte mpSchema ) {
    // The default key size is passed on and still goes through the same clamping as an explicit
    // value.
    this( idVerification, nonMpSchema, mpSchema,
          DefaultSecuritySettings.getInstance()
          .isApplicationEnforcedMessagePassingSecurity(),
          DefaultSecuritySettings.getInstance().getEncryptionKeySize() );    
  }
  
  
  /**
   * Constructs a SecuritySettings object, initializing the given
   * fields to the given values, and initializing the "keySize" field
   * to the value provided in the DefaultSecuritySettings class.
   * 
   * @param idVerification The scheme for ID verification of peers
   * to use.
   * @param nonMpSchema The scheme to use for non-MP security.
   * @param mpSchema The scheme to use for MP security.
   * @param appEnforced Whether the application enforces message passing
   * security.
   */
  public SecuritySettings( byte idVerification,
                           byte nonMpSchema,
                           byte mpSchema,
                           boolean appEnforced ) {
    this( idVerification, nonMpSchema, mpSchema, appEnforced,
          DefaultSecuritySettings.getInstance().getEncryptionKeySize() );
  }
  
  
  /**
   * Constructs a SecuritySettings object, initializing the fields with
   * the given values.
   * 
   * @param idVerification The scheme for ID verification of peers
   * to use.
   * @param nonMpSchema The scheme to use for non-MP security.
   * @param mpSchema The scheme to use for MP security.
   * @param appEnforced Whether the application enforces message passing
   * security.
   * @param keySize The key size to use for keys for encryption; values
   * outside 1 to the maximum key size select the maximum key size.
   */
  public SecuritySettings( byte idVerification,
                           byte nonMpSchema,
                           byte mpSchema,
                           boolean appEnforced,
                           byte keySize ) {
    // The field initializers have already run, so keySizeMax holds the default maximum before the
    // clamp below uses it.
    this.appEnforced = appEnforced;
    this.idVerification = idVerification;
    this.nonMpSchema = nonMpSchema;
    this.mpSchema = mpSchema;
    // Out-of-range sizes fall back to the maximum. For example, with a maximum of 16, a value of
    // 0, -3 or 20 gives 16, and 8 stays 8.
    if( keySize > 0 && keySize <= keySizeMax ) {
      this.keySize = keySize;
    } else {
      this.keySize = keySizeMax;
    }
    
    // Runs after every field is assigned, so the check sees the final combination.
    validate();
  }


  /**
   * Validates this SecuritySettings object. Invalid SecuritySettings settings
   * include:
   * <ul>
   * <li>idVerification is 0 ("simple") but nonMpSchema or mpSchema is 
   * not 0
   * </ul>
   *
   */
  protected void validate() {
    // Simple ID verification requires both the non-MP and the MP scheme
    // to be 0
    if( ( idVerification == 0 ) &&
        ( ( nonMpSchema != 0 ) ||
          ( mpSchema != 0 ) ) ) {
      Log.log( this, "Inconsistent security settings: ID verification is " +
                     "\"simple\", but Non-MP coding scheme is \"" +
                     nonMpSchema + "\" and " +
                     "MP coding scheme is \"" +
                     mpSchema + "\".",
               8, 8708 );
      
      // An inconsistent combination stops construction. The object is never returned to the
      // caller.
      throw( new RuntimeException( "Inconsistent security settings" ) );
    }
  }
  

  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#getAuthenticationScheme()
   */
  public byte getAuthenticationScheme() {
    return idVerification;
  }

  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#getDiscoveryScheme()
   */
  public byte getDiscoveryScheme() {
    return nonMpSchema;
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#getMessagePassingScheme()
   */
  public byte getMessagePassingScheme() {
    return mpSchema;
  }


  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#
   * isApplicationEnforcedMessagePassingSecurity()
   */
  public boolean isApplicationEnforcedMessagePassingSecurity() {
    return appEnforced;
  }
  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#getMaxEncryptionKeySize()
   */
  public byte getMaxEncryptionKeySize() {
    // Fixed at construction from the defaults. No setter changes it.
    return keySizeMax;
  }
  
  
  /* (non-Javadoc)
   * @see net.syralia.edp.common.SecuritySchemeSettings#getEncryptionKeySize()
   */
  public byte getEncryptionKeySize() {
    return keySize;
  }

  
  /**
   * Sets whether the application enforces message passing security.
   * 
   * @param value Whether the application enforces message passing security.
   */
  public void setApplicationEnforcedMessagePassingSecurity( boolean value ) {
    appEnforced = value;
  }
  
  
  /**
   * Sets the scheme to use for ID verification for peers.
   * 
   * @param value The scheme to use for ID verification for peers.
   */
  public void setIdVerification( byte value ) {
    // Does not call validate, so a simple ID verification can be combined here with non-zero
    // schemes that the constructor would reject.
    idVerification = value;
  }
  
  
  /**
   * Sets the scheme to use for non-MP security.
   * 
   * @param value The scheme to use for Non-MP security.
   */
  public void setNonMpSchema( byte value ) {
    // Does not call validate, so this can create a combination the constructor would reject.
    nonMpSchema = value;
  }
  
  
  /**
   * Sets the scheme to use for MP security.
   * 
   * @param value The scheme to use for MP security.
   */
  public void setMpSchema( byte value ) {
    // Does not call validate, so this can create a combination the constructor would reject.
    mpSchema = value;
  }
  
  
  /**
   * Sets the size of keys to use for encryption.
   * 
   * @param value The size of keys to use for encryption.
   */
  public void setKeySize( byte value ) {
    // Same clamp as the constructor: zero, negative or over-maximum values select keySizeMax.
    if( value > 0 && value <= keySizeMax ) {
      keySize = value;
    } else {
      keySize = keySizeMax;
    }
  }
  

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // The format is [id/nonMp/mp/appEnforced/keySize]. For example: [1/2/3/false/16].
    StringBuilder sb = new StringBuilder();
    
    sb.append( "[" );
    sb.append( idVerification );
    sb.append( "/" );
    sb.append( nonMpSchema );
    sb.append( "/" );
    sb.append( mpSchema );
    sb.append( "/" );
    sb.append( appEnforced );
    sb.append( "/" );
    sb.append( keySize );
    sb.append( "]" );
    
    return( sb.toString() );
  }
}
