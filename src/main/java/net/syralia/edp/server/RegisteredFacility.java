package net.syralia.edp.server;

/**
 * A facility class and the subchannel it is registered on.
 */
public class RegisteredFacility {

	private int subchannel;
	private Class facilityClass;

	public RegisteredFacility(int subchannel, Class facilityClass) {
		this.subchannel = subchannel;
		this.facilityClass = facilityClass;
	}

	public String getClassName() {
		return facilityClass.getName();
	}

	public int getSubchannel() {
		return subchannel;
	}
}
