package net.syralia.edp.common.message;

import java.util.HashMap;

/**
 * A message holding its bytes and its parameters.
 */
public class MessageImpl implements Message {

	private byte[] data;
	private HashMap parameters = new HashMap();

	public MessageImpl(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public HashMap getAllParameters() {
		return parameters;
	}

	/**
	 * Copies every parameter of the given message into this one.
	 */
	public void setAllParameters(Message message) {
		setAllParameters(message.getAllParameters());
	}

	public void setAllParameters(HashMap parameters) {
		if (parameters != null) {
			this.parameters.putAll(parameters);
		}
	}
}
