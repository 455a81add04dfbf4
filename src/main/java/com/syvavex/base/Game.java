package com.syvavex.base;

/**
 * The game this build plays. The single instance is the class named by
 * BaseApplication.getGameClass(), created on first use.
 */
public abstract class Game {

	private static Game instance;

	public static synchronized Game getInstance() {
		if (instance == null) {
			try {
				instance = BaseApplication.getInstance().getGameClass().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Cannot create the game instance", e);
			}
		}
		return instance;
	}

	public abstract int getGameId();

	public abstract String getAppIdentifier();
}
