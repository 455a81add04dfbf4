package com.syvavex.base.game.model;

public interface OnStatusMessageChangedListener {
	/**
	 * @param fontSize size in dip
	 */
	public void onStatusMessageChanged(String newStatusMessage, float fontSize);
}
