/*
 * Shows one main-hall table as a list row. onFinishInflate looks up the child views and attaches
 * the click listeners, and setRowItem fills the row from a BaseTable. The listeners read the item
 * field at click time, so a reused row acts on whichever table was set last. A seated player's
 * name opens their info, and an empty seat shows a play button that joins the table. For ladder
 * games the rating labels open ladder info.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.highscore.LadderInfoActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

/**
 * 
 * Класс строки в главном холле
 * 
 */
class MainHallRow extends LinearLayout {

	/**
	 * Package-private, and null until onFinishInflate has run, so setRowItem must not be called
	 * before inflation finishes.
	 */
	TextView tableIdLabel;
	TextView blackNameLabel;
	TextView whiteNameLabel;
	TextView blackRateLabel;
	TextView whiteRateLabel;
	TextView matchLabel;
	TextView ticketsLabel;
	Button whitePlayButton;
	Button blackPlayButton;
	FrameLayout whiteFrame;
	FrameLayout blackFrame;

	/**
	 * Shared with the click listeners, which read it when a click happens rather than when they
	 * are created.
	 */
	BaseTable item = null;

	public MainHallRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseTable getRowItem() {
		return item;
	}

	/**
	 * A null item is stored, but the views are left untouched and keep showing the previous table.
	 */
	public void setRowItem(BaseTable item) {
		this.item = item;

		if (item != null) {
			tableIdLabel.setText(item.getTableNumber());
			blackNameLabel.setText(item.getBlackPlayerName());
			whiteNameLabel.setText(item.getWhitePlayerName());
			blackRateLabel.setText(item.getBlackPlayerRating());
			whiteRateLabel.setText(item.getWhitePlayerRating());

			matchLabel.setText(item.getMatchString());
			ticketsLabel.setText(item.getTicketString());

			// Resets both seats to the occupied state first, so a recycled row cannot keep a stale
			// button. The seat checks below then decide the final state.
			whitePlayButton.setVisibility(View.GONE);
			blackPlayButton.setVisibility(View.GONE);

			blackNameLabel.setVisibility(View.VISIBLE);
			whiteNameLabel.setVisibility(View.VISIBLE);

			Bitmap bitmap;

			// Cleared before each side so the black avatar is never carried over to the white
			// label.
			bitmap = null;
			if (item.getBlackPlayer() != null) {
				bitmap = item.getBlackPlayer().getAvatar(Player.AvatarSize.SMALL);

				// A money player's name is blue and any other player's is black. The colour is
				// only set for a seated player; an empty seat hides its name label further down
				// anyway.
				if (item.getBlackPlayer().isMoneyPlayer())
					blackNameLabel.setTextColor(Color.BLUE);
				else
					blackNameLabel.setTextColor(Color.BLACK);
			}

			// With no player or no avatar the left drawable is removed, so a reused row does not
			// show an old picture.
			if (bitmap == null)
				blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			else {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
				blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(bd, null, null,null);
			}

			bitmap = null;
			if (item.getWhitePlayer() != null) {
				bitmap = item.getWhitePlayer().getAvatar(Player.AvatarSize.SMALL);

				if (item.getWhitePlayer().isMoneyPlayer())
					whiteNameLabel.setTextColor(Color.BLUE);
				else
					whiteNameLabel.setTextColor(Color.BLACK);
			}

			if (bitmap == null)
				whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			else {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
				whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(bd, null, null,null);
			}

			// An empty black seat shows the play button in place of the name. For a ladder game
			// the rating label is replaced by the ladder text in green at 12dp. Otherwise the
			// rating text stays, at 16dp in black.
			if (item.getBlackPlayer() == null) {
				blackPlayButton.setVisibility(View.VISIBLE);
				blackNameLabel.setVisibility(View.GONE);
				if (item.isLadderGame()) {
					blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					blackRateLabel.setText(R.string.MB_LADDER);
					blackRateLabel.setTextColor(0xff00a000);
				} else {
					blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					blackRateLabel.setTextColor(0xff000000);
				}
			} else {
				blackPlayButton.setVisibility(View.GONE);
				blackNameLabel.setVisibility(View.VISIBLE);
				blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				blackRateLabel.setTextColor(0xff000000);
			}

			// Same rules as the black seat, applied to the white side.
			if (item.getWhitePlayer() == null) {
				whitePlayButton.setVisibility(View.VISIBLE);
				whiteNameLabel.setVisibility(View.GONE);
				if (item.isLadderGame()) {
					whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					whiteRateLabel.setText(R.string.MB_LADDER);
					whiteRateLabel.setTextColor(0xff00a000);
				} else {
					whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					whiteRateLabel.setTextColor(0xff000000);
				}
			} else {
				whitePlayButton.setVisibility(View.GONE);
				whiteNameLabel.setVisibility(View.VISIBLE);
				whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				whiteRateLabel.setTextColor(0xff000000);
			}

			// Runs after the seat checks on purpose: an invite-only table hides both play buttons
			// even when a seat is empty.
			if (item.getOpt().inviteOnly) {
				blackPlayButton.setVisibility(View.GONE);
				whitePlayButton.setVisibility(View.GONE);
			}
		}
	}

	public Button getBlackPlayButton() {
		return blackPlayButton;
	}

	public Button getWhitePlayButton() {
		return whitePlayButton;
	}

	public TextView getBlackNameLabel() {
		return blackNameLabel;
	}

	public TextView getWhiteNameLabel() {
		return whiteNameLabel;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		tableIdLabel = (TextView) findViewById(R.id.table_id);
		blackNameLabel = (TextView) findViewById(R.id.black_name);
		whiteNameLabel = (TextView) findViewById(R.id.white_name);
		blackRateLabel = (TextView) findViewById(R.id.black_rate);
		whiteRateLabel = (TextView) findViewById(R.id.white_rate);
		matchLabel = (TextView) findViewById(R.id.row_match);
		ticketsLabel = (TextView) findViewById(R.id.row_tickets);
		whitePlayButton = (Button) findViewById(R.id.whitePlayButton);
		blackPlayButton = (Button) findViewById(R.id.blackPlayButton);
		whiteFrame = (FrameLayout) findViewById(R.id.whiteFrame);
		blackFrame = (FrameLayout) findViewById(R.id.blackFrame);

		// Both colour buttons share this listener and join by table id alone, so the colour
		// pressed makes no difference here. Nothing happens when there is no current player.
		OnClickListener ol = new OnClickListener() {
			public void onClick(View v) {
				if (TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() != null)
					TCPClient.getSharedClient().getDataProvider().joinTable(getContext(), item.getTid(), TCPClient.JoinMode.PLAY, false);
			}
		};

		blackPlayButton.setOnClickListener(ol);
		whitePlayButton.setOnClickListener(ol);

		// Keeps the buttons from taking focus away from the row they sit in.
		whitePlayButton.setFocusable(false);
		blackPlayButton.setFocusable(false);

		// Opens player info with the player's pid under "PLAYER_EXTRA". A click on an empty seat
		// does nothing.
		blackNameLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.getBlackPlayer() != null) {
					Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
					intent.putExtra("PLAYER_EXTRA", item.getBlackPlayer().getPid());
					getContext().startActivity(intent);
				}
			}
		});

		whiteNameLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.getWhitePlayer() != null) {
					Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
					intent.putExtra("PLAYER_EXTRA", item.getWhitePlayer().getPid());
					getContext().startActivity(intent);
				}
			}
		});

		// Only acts for ladder games. It prefers the white player and falls back to black; for
		// example, an empty white seat with a seated black player opens ladder info for the black
		// player's pid. If both seats are empty, nothing happens.
		OnClickListener ladderClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (item.isLadderGame()) {
					Player player =  item.getWhitePlayer();
					if (player == null)
						player = item.getBlackPlayer();
					
					if (player != null) {
						Intent intent = new Intent(getContext(), LadderInfoActivity.class);
						intent.putExtra("intent_param_other_player_id", player.getPid());
						getContext().startActivity(intent);
					}
				}
			}
		}; 

		whiteRateLabel.setOnClickListener(ladderClickListener);
		blackRateLabel.setOnClickListener(ladderClickListener);
	}
}
