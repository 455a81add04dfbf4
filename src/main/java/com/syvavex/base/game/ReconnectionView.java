/*
 * Shows the countdown while the opponent is disconnected: a wait panel until the reconnection
 * timer reports ready, then a choose panel with abort, take-win and wait-again buttons. setState
 * binds a game state and its timer, showing the view when the state has a timer and hiding it
 * otherwise, and later opponent lost and reconnected events switch it the same way. Listening to
 * the state and timer follows window attachment through startListening and stopListening. Once a
 * button's command is sent, the buttons give way to a progress bar.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;

/**
 * View, которое показывает показани счетчика дисконекта
 */
public class ReconnectionView extends FrameLayout implements OnGameStateChangedListener, ReconnectionTimer.OnTimerTickListener {
	private BaseGameState state;

	private ViewGroup waitContainer;
	private TextView waitTimeView;

	private ViewGroup chooseContainer;
	private TextView chooseTimeView;
	private ProgressBar progressBar;
	private Button abortButton;
	private Button takeWinButton;
	private Button waitAgainButton;
	private ReconnectionTimer timer;
	/**
	 * True between startListening and stopListening, so repeated calls do not register twice or
	 * remove twice.
	 */
	private boolean isListeningToState;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		waitContainer = (ViewGroup) findViewById(R.id.waitContainer);
		// Both containers have a child with the id timeView, so each lookup is made inside its own
		// container.
		waitTimeView = (TextView) waitContainer.findViewById(R.id.timeView);

		chooseContainer = (ViewGroup) findViewById(R.id.chooseContainer);
		chooseTimeView = (TextView) chooseContainer.findViewById(R.id.timeView);

		progressBar = (ProgressBar) chooseContainer.findViewById(R.id.progressBar);
		abortButton = (Button) chooseContainer.findViewById(R.id.abort);
		takeWinButton = (Button) chooseContainer.findViewById(R.id.takeWin);
		waitAgainButton = (Button) chooseContainer.findViewById(R.id.waitAgain);

		abortButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button delegates to the timer and then refreshes, so the buttons hide once
				// the timer reports the command as sent.
				timer.abortGame();
				refreshButton();
			}
		});
		takeWinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.takeWin();
				refreshButton();
			}
		});
		waitAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.waitAgain();
				refreshButton();
			}
		});
	}

	private void startListening() {
		if (!isListeningToState) {
			isListeningToState = true;
			if (state != null) {
				state.addOnGameStateChangedListener(this);
			}

			if (timer != null) {
				timer.addOnTimerTickListener(this);
			}
		}
	}

	private void stopListening() {
		if (isListeningToState) {
			isListeningToState = false;
			if (state != null) {
				state.removeOnGameStateChangedListener(this);
			}

			if (timer != null) {
				timer.removeOnTimerTickListener(this);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped in the layout editor, where there is no game state to listen to.
		if (!isInEditMode()) {
			startListening();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			stopListening();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	/**
	 * Метод устанавливает состояние реконнекта
	 *
	 * @param state состояние игры.
	 */
	public void setState(BaseGameState state) {
		// Stops listening first so the old state and timer lose this listener before they are
		// replaced.
		stopListening();
		this.state = state;
		timer = state.getReconnectionTimer();
		startListening();
		// A non-null timer means a reconnection wait is in progress, so the view is shown and
		// filled at once.
		if (timer != null) {
			onOpponentLostConnection();
			onTimerTick();
		} else {
			onOpponentReconnected();
		}
	}

	@Override
	public void onTimerTick() {
		if (timer != null) {
			int seconds = timer.getSecondsRemaining();
			// Same minute:second format for both panels, for example 90 seconds gives "01:30".
			String text = String.format("%02d:%02d", seconds / 60, seconds % 60);
			waitTimeView.setText(text);
			chooseTimeView.setText(text);

			// Before the timer is ready only the wait panel is shown; afterwards only the choose
			// panel is.
			if (timer.isReady()) {
				waitContainer.setVisibility(GONE);
				chooseContainer.setVisibility(VISIBLE);
			} else {
				waitContainer.setVisibility(VISIBLE);
				chooseContainer.setVisibility(GONE);
			}
			refreshButton();
		}
	}

	@Override
	public void onTimerReady() {
		onTimerTick();
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onGameFinished() {
		// A finished game hides the view the same way as a reconnected opponent.
		onOpponentReconnected();
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onScoreChanged() {
	}

	@Override
	public void onOpponentLostConnection() {
		refreshButton();
		setVisibility(VISIBLE);
		// Re-reads the timer from the state, since onOpponentReconnected sets the field to null.
		timer = state.getReconnectionTimer();
		timer.addOnTimerTickListener(this);
		onTimerTick();
	}

	@Override
	public void onOpponentReconnected() {
		refreshButton();
		// GONE takes the view out of the layout; clearing the timer makes onTimerTick and
		// refreshButton skip the timer afterwards.
		setVisibility(GONE);
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
			timer = null;
		}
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

	private void refreshButton() {
		// Buttons are shown whenever there is no timer or no command has been sent yet.
		if ((timer != null) && timer.isCommandSent()) {
			takeWinButton.setVisibility(INVISIBLE);
			abortButton.setVisibility(INVISIBLE);
			waitAgainButton.setVisibility(INVISIBLE);
			progressBar.setVisibility(VISIBLE);
		} else {
			takeWinButton.setVisibility(VISIBLE);
			abortButton.setVisibility(VISIBLE);
			waitAgainButton.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
		}
	}

}
