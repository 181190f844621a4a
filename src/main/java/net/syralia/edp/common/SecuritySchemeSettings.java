package net.syralia.edp.common;

/**
 * The security schemes a connection must use.
 */
public interface SecuritySchemeSettings {
	public byte getAuthenticationScheme();
	public byte getDiscoveryScheme();
	public byte getMessagePassingScheme();
	public byte getEncryptionKeySize();
	public byte getMaxEncryptionKeySize();
	public boolean isApplicationEnforcedMessagePassingSecurity();
}
