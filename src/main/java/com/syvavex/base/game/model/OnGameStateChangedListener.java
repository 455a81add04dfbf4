/*
 * Receives a running game's changes: start and end, rounds, turns, phases, score, the opponent's
 * connection, connection problems and a reject.
 */
package com.syvavex.base.game.model;

public interface OnGameStateChangedListener {
	public void onGameStarted();

	public void onGameFinished();

	public void onRoundStarted();

	public void onRoundFinished();

	public void onTurnChanged(Color playerTurn);

	public void onPhaseChanged();

	public void onScoreChanged();

	public void onOpponentLostConnection();

	public void onOpponentReconnected();

	public void onConnectionProblemsStart();

	public void onConnectionProblemsEnd();

	public void onReject();
}
