package net.syralia.edp.common.message;

import java.util.HashMap;

/**
 * A message travelling through the layers, with parameters that travel with it.
 */
public interface Message {
	public byte[] getData();
	public int getLength();
	public Object getParameter(String name);
	public void setParameter(String name, Object value);
	public HashMap getAllParameters();
}
