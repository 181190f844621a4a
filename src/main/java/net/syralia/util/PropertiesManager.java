package net.syralia.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The server's settings. They live in the System properties, so the code's own
 * System.getProperty reads see the same values; a loaded file never overrides a -D setting.
 */
public class PropertiesManager {
	private static PropertiesManager instance = new PropertiesManager();

	public static PropertiesManager getInstance() {
		return instance;
	}

	private PropertiesManager() {
	}

	/**
	 * Copies each entry into the System properties unless one of that name is already set.
	 */
	public synchronized void load(Properties p) {
		Iterator it = p.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			if (System.getProperty(key) == null) {
				System.setProperty(key, (String) e.getValue());
			}
		}
	}

	public String getProperty(String key) {
		return System.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	/**
	 * @throws NumberFormatException if the property is set but is not an integer
	 */
	public int getNumericProperty(String key, int defaultValue) {
		String s = System.getProperty(key);
		if (s == null) {
			return defaultValue;
		}
		return Integer.parseInt(s.trim());
	}
}
