/*
 * Shows two player clocks: the bottom one for the local player's colour (white when the state has
 * none) and the top one for the opposite colour, each with name, rating, avatar, score, remaining
 * time and a turn marker. setState stores the table, the game state and its clock, and registers
 * this view with all three when already attached; attaching and detaching later add and remove the
 * same listeners. refresh rebuilds both panels, and it runs only once both the inflated panels and
 * a state exist, so setState and onFinishInflate may be called in either order. Clock events
 * update only the panel whose colour matches, and score, player, option and swap events trigger a
 * full refresh.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnClockListener;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * View отображающая показания часов
 */
public class ClockView extends LinearLayout implements OnClockListener, OnGameStateChangedListener, BaseTable.OnTableChangedListener {
	private ViewGroup bottomClockContainer;
	/**
	 * Both panels stay null until onFinishInflate, which is why setState checks them before
	 * refreshing.
	 */
	private PlayerClockView bottomClock;
	private ViewGroup topClockContainer;
	private PlayerClockView topClock;
	protected BaseGameState state;


	//Private attributes
	private Clock clock;
	private BaseTable table;

	/**
	 * Класс содержащий информацию об игроке
	 */
	private static class PlayerClockView implements Player.OnAvatarChangedListener {

		/**
		 * Looks up the child views by id inside this panel's root. A tap opens the player info
		 * screen with the player's pid under "PLAYER_EXTRA", and does nothing while no player is
		 * set.
		 */
		private PlayerClockView(ViewGroup root) {
			this.root = root;
			timeView = (TextView) this.root.findViewById(R.id.time);
			nameView = (TextView) this.root.findViewById(R.id.name);
			ratingView = (TextView) this.root.findViewById(R.id.rating);
			scoreView = (TextView) this.root.findViewById(R.id.score);
			avatarView = (ImageView) this.root.findViewById(R.id.avatar);
			this.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null) {
						Intent intent = new Intent(PlayerClockView.this.root.getContext(), ChatPlayerInfoActivity.class);
						intent.putExtra("PLAYER_EXTRA", player.getPid());
						PlayerClockView.this.root.getContext().startActivity(intent);
					}
				}
			});
		}

		private ViewGroup root;
		private int seconds;
		private Player player;
		private CharSequence score;
		private TextView timeView;
		private TextView nameView;
		private TextView ratingView;
		private TextView scoreView;
		private ImageView avatarView;
		private boolean active;
		/**
		 * Set by setPlayerColor during refresh; ClockView compares it with the colour in clock
		 * events to decide which panel an event belongs to.
		 */
		private Color playerColor;

		private void setPlayer(Player player) {
			// Unsubscribes from the previous player's avatar events before switching, so a panel
			// listens to at most one player; a null player clears name, rating and avatar.
			if (this.player != null) {
				this.player.removeOnAvatarChangedListener(this);
			}

			this.player = player;
			if (player == null) {
				nameView.setText("");
				ratingView.setText("");
				avatarView.setImageBitmap(null);
			} else {
				nameView.setText(player.getName());
				ratingView.setText(Integer.toString(player.getRating()));
				avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
			}

			if (this.player != null) {
				this.player.addOnAvatarChangedListener(this);
			}
		}


		private void setPlayerColor(Color playerColor) {
			this.playerColor = playerColor;
			// Black gets a black background with white text; any other colour, null included, gets
			// the white scheme.
			if (playerColor == Color.BLACK) {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_black));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_white));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_white));
			} else {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_white));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_black));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_black));
			}
		}

		private void setScore(CharSequence score) {
			this.score = score;
			scoreView.setText(score);
		}

		private void setSeconds(int seconds) {
			this.seconds = seconds;
			// Minutes are not capped at 59: 125 seconds shows "02:05" and 6000 seconds shows
			// "100:00".
			timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		}

		private void setActive(boolean active) {
			this.active = active;
			// The active panel shows the turn_mark drawable at the left of its time; clearing it
			// removes all compound drawables.
			if (active) {
				Drawable drawable = root.getResources().getDrawable(R.drawable.turn_mark);
				timeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			} else {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}

		@Override
		public void onNewAvatarDownloaded() {
			// Registered only through setPlayer with a non-null player, and re-reads the medium
			// avatar from the current player.
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Скрыть/показать часы расположенные сверху
	 *
	 * @param visible true если часы следует показывать.
	 */
	public void setTopClockVisible(boolean visible) {
		// INVISIBLE rather than GONE, so the hidden clock keeps its space in the layout.
		topClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	/**
	 * Скрыть/показать часы расположенные снизу
	 *
	 * @param visible true если часы следует показывать.
	 */
	public void setBottomClockVisible(boolean visible) {
		bottomClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Expects the inflated layout to contain children with the ids bottomClock and topClock.
		bottomClockContainer = (ViewGroup) findViewById(R.id.bottomClock);
		topClockContainer = (ViewGroup) findViewById(R.id.topClock);

		bottomClock = new PlayerClockView(bottomClockContainer);
		topClock = new PlayerClockView(topClockContainer);
		// If setState ran before inflation, its refresh was skipped, so it is done here.
		if (state != null) {
			refresh();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// clock is set only by setState, together with table and state, so all three can be
		// subscribed.
		if (clock != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (clock != null) {
			table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			state.removeOnGameStateChangedListener(this);
		}
	}

	public BaseGameState getState() {
		return state;
	}

	public void setState(BaseTable table, BaseGameState state) {
		this.table = table;
		this.state = state;
		clock = state.getClock();

		// A non-null window token means the view is already attached; otherwise onAttachedToWindow
		// subscribes later.
		if (getWindowToken() != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}

		if (bottomClock != null && topClock != null) {
			refresh();
		}
	}

	public CharSequence formatScore(Color color) {
		// For a score of 3 the result is "3 " followed by the score_short string.
		return String.format("%d %s", state.getScore(color), getContext().getString(R.string.score_short));
	}

	private void refresh() {
		Color bottomColor = state.getMyColor();
		// With no colour of its own (for example when watching), the bottom panel shows white.
		if (bottomColor == null) {
			bottomColor = Color.WHITE;
		}

		Color topColor = bottomColor.reverse();
		bottomClock.setPlayer(state.getPlayer(bottomColor));
		bottomClock.setPlayerColor(bottomColor);
		bottomClock.setScore(formatScore(bottomColor));
		bottomClock.setSeconds(clock.getRemainingTime(bottomColor));
		// Only the panel whose colour equals the clock's active colour gets the turn marker.
		bottomClock.setActive(clock.getActiveClock() == bottomColor);

		topClock.setPlayer(state.getPlayer(topColor));
		topClock.setPlayerColor(topColor);
		topClock.setScore(formatScore(topColor));
		topClock.setSeconds(clock.getRemainingTime(topColor));
		topClock.setActive(clock.getActiveClock() == topColor);
	}

	@Override
	public void onClockStoped() {
		// Stopping the clock removes both turn markers and leaves the time texts as they were.
		topClock.setActive(false);
		bottomClock.setActive(false);
	}

	/**
	 * The parameter clock is a panel and shadows the field, so this.clock is the game clock. The
	 * panel of the activated colour gets the marker and a fresh time reading; the other panel only
	 * loses its marker.
	 */
	private void refreshClock(PlayerClockView clock, Color playerColor) {
		if (clock.playerColor == playerColor) {
			clock.setActive(true);
			clock.setSeconds(this.clock.getRemainingTime(clock.playerColor));
		} else {
			clock.setActive(false);
		}
	}

	@Override
	public void onClockActivated(Color playerColor) {
		refreshClock(bottomClock, playerColor);
		refreshClock(topClock, playerColor);

	}

	@Override
	public void onClockTick(Color playerColor) {
		// Only the matching panel's time is rewritten; a colour matching neither panel changes
		// nothing.
		if (bottomClock.playerColor == playerColor) {
			bottomClock.setSeconds(clock.getRemainingTime(bottomClock.playerColor));
		} else if (topClock.playerColor == playerColor) {
			topClock.setSeconds(clock.getRemainingTime(topClock.playerColor));
		}
	}

	/**
	 * Game lifecycle, phase and connection events do not change the clocks.
	 */
	@Override
	public void onGameStarted() {
	}

	@Override
	public void onGameFinished() {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onTurnChanged(Color playerColor) {
		// A turn change is passed on to the game clock; the panels are not changed here.
		clock.startClock(playerColor, true);
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onScoreChanged() {
		// Score, player and option changes all rebuild both panels rather than patching single
		// fields.
		refresh();
	}

	@Override
	public void onPlayersChanged() {
		refresh();
	}

	@Override
	public void onOptionsChanged() {
		refresh();
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onPlayersSwap() {
		// A swap re-reads getMyColor in refresh, so the bottom and top colours are derived again.
		refresh();
	}
}
