package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

/**
 * Creates the game specific tables. The single instance is the class named by
 * BaseApplication.getModelFactoryClass(), created on first use.
 */
public abstract class AbstractModelFactory {

	private static AbstractModelFactory instance;

	public static synchronized AbstractModelFactory getInstance() {
		if (instance == null) {
			try {
				instance = BaseApplication.getInstance().getModelFactoryClass().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Cannot create the model factory", e);
			}
		}
		return instance;
	}

	public abstract BaseTable createTable(int tid, TableOptions opt);
}
