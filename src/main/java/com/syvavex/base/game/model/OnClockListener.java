/*
 * Receives clock events, each tagged with the colour of the player concerned where there is one.
 */
package com.syvavex.base.game.model;

public interface OnClockListener {
	public void onClockStoped();

	public void onClockActivated(Color playerColor);

	public void onClockTick(Color playerColor);
}
