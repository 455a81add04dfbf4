/*
 * Describes the dominoes game to the base Game framework: a fixed game id, an app identifier built
 * from the installed version name, and the GameType variants with their stored int codes and title
 * strings.
 */
package com.syvavex.dominoes;

import android.content.Context;
import android.content.pm.PackageManager;

import com.syvavex.base.Game;
import com.galrodex.dominoeslive.R;

public class Dominoes extends Game {
	
	public static enum GameType {
		FIVE_UP(0, R.string.game_type_five_up),
		DRAW(1, R.string.game_type_draw),
		BLOCK(2, R.string.game_type_block);
		
		public final int val;
		public final int titleRes;
		GameType(int val, int titleRes){
			this.val = val;
			this.titleRes = titleRes;
		}	
		/**
		 * Linear search by stored code: fromVal(2) returns BLOCK, while an unknown code such as 3
		 * returns null.
		 */
		public static final GameType fromVal(int val){
			for (int i = 0; i < values().length; ++i)
				if (values()[i].val == val)
					return values()[i];
			
			return null;
		}
	};
	
	@Override
	public int getGameId() {
		return 6;
	}
	
	@Override
	public String getAppIdentifier() {
		// Stays "?" if the package lookup fails, which gives "dominoes-android-?".
		String versionNumber = "?";
		try {
		  Context context = DominoesApplication.getInstance();
		  String pkg = context.getPackageName();
		  versionNumber = context.getPackageManager().getPackageInfo( pkg, 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		  // ignore
		}
		return "dominoes-android-" + versionNumber;
	}
}
