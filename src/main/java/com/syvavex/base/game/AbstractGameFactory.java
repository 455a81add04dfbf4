package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

/**
 * Creates the game specific state and screen. The single instance is the class named by
 * BaseApplication.getGameFactoryClass(), created on first use.
 */
public abstract class AbstractGameFactory {

	private static AbstractGameFactory instance;

	public static synchronized AbstractGameFactory getInstance() {
		if (instance == null) {
			try {
				instance = BaseApplication.getInstance().getGameFactoryClass().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Cannot create the game factory", e);
			}
		}
		return instance;
	}

	public abstract BaseGameState createGameState(BaseTable table);

	public abstract Class<? extends BaseGameActivity> getGameActivityClass();
}
