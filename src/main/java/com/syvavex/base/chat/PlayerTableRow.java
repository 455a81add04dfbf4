/*
 * One row of the player list. After inflation it binds a Player's name, rating, status, table
 * number and small avatar into its child views, or shows an "everyone" placeholder when the item
 * is null. setItem writes to views found in onFinishInflate, so it must only be called after
 * inflation has finished.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;

public class PlayerTableRow extends LinearLayout{
    TextView playerNameLabel;
    ImageView moreInfo;
    TextView playerRateLabel;
    TextView playerStatusLabel;
    TextView playerTableIdLabel;
    ImageView playerAvatar;
    Player item = null;

    int backgroundColor;

    public PlayerTableRow (Context context) {
        super(context, null);
    }

    public PlayerTableRow (Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundColor = 0xFFFFFF;
    }

    public Player getItem()
    {
        return item;
    }

    /**
     * Money players' names are drawn in blue. For a null item the avatar is made INVISIBLE rather
     * than GONE, so it keeps its space and the columns stay lined up. The more-info icon ends up
     * hidden in both cases.
     */
    public void setItem(Player item)
    {
        this.item = item;

        if(item != null) {
            playerNameLabel.setText(this.item.getMoneyUsername());
            if(this.item.isMoneyPlayer()) {
                playerNameLabel.setTextColor(Color.BLUE);
            } else {
                playerNameLabel.setTextColor(Color.BLACK);
            }
            playerRateLabel.setText(Integer.toString(this.item.getRating()));
            playerStatusLabel.setText(this.item.getStatus());

            if(this.item.getTable() != null) {
                playerTableIdLabel.setText(this.item.getTable().getTableNumber());
            } else {
                playerTableIdLabel.setText("");
            }

            playerAvatar.setImageBitmap(this.item.getAvatar(Player.AvatarSize.SMALL));
            playerAvatar.setVisibility(View.VISIBLE);
        } else {
            playerNameLabel.setText(R.string.char_everyone2);
            playerRateLabel.setText("---");
            playerStatusLabel.setText("---");
            playerTableIdLabel.setText("");
            playerAvatar.setVisibility(View.INVISIBLE);
        }

        moreInfo.setVisibility(View.GONE);
    }

    /**
     * Gives callers the icon view; setItem hides it again each time it runs.
     */
    public ImageView getMoreInfoIcon()
    {
        return moreInfo;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        playerNameLabel = (TextView)findViewById(R.id.player_name);
        playerRateLabel = (TextView)findViewById(R.id.player_rate);
        playerStatusLabel = (TextView)findViewById(R.id.player_status);
        playerTableIdLabel = (TextView)findViewById(R.id.player_table_id);
        playerAvatar = (ImageView)findViewById(R.id.player_avatar);
        moreInfo = (ImageView) findViewById(R.id.moreInfoIcon);
    }
}
