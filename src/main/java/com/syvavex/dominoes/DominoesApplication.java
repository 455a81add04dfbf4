/*
 * Configures the shared BaseApplication for dominoes. Fixed constants turn crash reporting,
 * logging and file logging on, and debug mode and update checks off, while ads are always on. The
 * class getters tell the base which Game, model factory, game factory and table-creation activity
 * classes to use.
 */
package com.syvavex.dominoes;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.dominoes.game.GameFactory;
import com.syvavex.dominoes.mainhall.CreateTableActivity;
import com.syvavex.dominoes.model.ModelFactory;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey ="YOUR_ACRA_FORM_KEY")
public class DominoesApplication extends BaseApplication {
	private final static boolean ACRA_ENABLED = true;
	private final static boolean LOG_ENABLED = true;
	private final static boolean DEBUG_ENABLED = false;
	private final static boolean HOCKEY_APP_UPDATES_ENABLED = false;
	private final static String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
	private final static boolean LOG_TO_FILE = true;
	
    @Override
	public boolean isLogEnabled() {
		return LOG_ENABLED;
	}
    
	@Override
	public boolean logToFile() {
		return LOG_TO_FILE;
	}
    
	@Override
	public boolean isACRAEnabled() {
		return ACRA_ENABLED;
	}
	
	@Override
	public boolean isHockeyAppUpdatesEnabled() {
		return HOCKEY_APP_UPDATES_ENABLED;
	}
	
	@Override
	public String getHockeyAppId() {
		return HOCKEY_APP_ID;
	}
	
	/**
	 * BonePainter reads this once, in a static initializer, to size its per-frame buffers: false
	 * caps a frame at 28 bones, and true would allow 300.
	 */
	public boolean allowBoardTesting(){
		return false;
	}
	
	@Override
	public Class<? extends Game> getGameClass() {
		return Dominoes.class;
	}
	
	@Override
	public Class<? extends AbstractModelFactory> getModelFactoryClass() {
		return ModelFactory.class;
	}
	
	@Override
	public Class<? extends AbstractGameFactory> getGameFactoryClass() {
		return GameFactory.class;
	}
	
	@Override
	public Class<? extends Activity> getCreateTableActivity() {
		return CreateTableActivity.class;
	}
	
	@Override
	public boolean isAdMobEnabled() {
		return true;
	}

	/**
	 * Reports DEBUG_ENABLED, so a debug build is marked by changing that constant, not this
	 * method.
	 */
	@Override
	public boolean isDebugBuild()
	{
		return DEBUG_ENABLED;
	}
}
