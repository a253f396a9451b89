package net.solmenex.mobile.model;

/**
 * State shared by all forms while the app runs.
 */
public class SessionData {

	private static SessionData instance = null;

	public static synchronized SessionData getInstance() {
		if (instance == null) {
			instance = new SessionData();
		}
		return instance;
	}
}
