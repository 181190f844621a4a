package net.syralia.edp.common;

import java.net.URL;

public interface SecuritySchemeSource {
	/**
	 * @return the settings for the destination, or null to keep the current ones
	 */
	public SecuritySchemeSettings getSecuritySchemeSettings(URL destination);
}
