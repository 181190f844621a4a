package net.syralia.util.log;

/**
 * The log session a thread works for, identified by a session ID. A thread that hands work to
 * another passes its ThreadLogInfo along.
 */
public class ThreadLogInfo {
	private static final ThreadLocal current = new ThreadLocal();
	private static int lastSessionNumber = 0;

	private String sessionID;

	private ThreadLogInfo(String sessionID) {
		this.sessionID = sessionID;
	}

	private static synchronized String nextSessionID() {
		return Integer.toString(++lastSessionNumber);
	}

	/**
	 * Gives the current thread a new session.
	 */
	public static void setThreadLogInfo() {
		current.set(new ThreadLogInfo(nextSessionID()));
	}

	public static void setThreadLogInfo(ThreadLogInfo info) {
		current.set(info);
	}

	public static ThreadLogInfo getThreadLogInfo() {
		return (ThreadLogInfo) current.get();
	}

	public static void clearThreadLogInfo() {
		current.remove();
	}

	public String getSessionID() {
		return sessionID;
	}
}
