/*
 * Gives every destination the same default security settings and ignores the URL.
 */
package net.syralia.edp.server;

import java.net.URL;

import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.SecuritySchemeSource;
import net.syralia.edp.common.SecuritySettings;

/**
 * Gives the default security settings for every destination.
 */
public class DefaultSecuritySource implements SecuritySchemeSource {

	/**
	 * Each call returns a new SecuritySettings, so changing one leaves the others untouched. A
	 * null destination is accepted.
	 */
	public SecuritySchemeSettings getSecuritySchemeSettings(URL destination) {
		return new SecuritySettings();
	}
}
