/*
 * Callback interface: versionDone hands over an int version, while versionFailure reports that
 * none was obtained.
 */
package net.syralia.edp.server;

public interface VersionListener {
	public void versionDone(int version);
	public void versionFailure();
}
