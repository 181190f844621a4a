package net.syralia.util.loader;

/**
 * Creates plugin objects, such as facilities, from their classes.
 */
public class PluginFinder {
	private static PluginFinder instance = new PluginFinder();

	public static PluginFinder getInstance() {
		return instance;
	}

	private PluginFinder() {
	}

	/**
	 * Returns a new instance made with the class's no-argument constructor.
	 */
	public Object getInstance(Class c) throws ReflectiveOperationException {
		return c.getDeclaredConstructor().newInstance();
	}
}
