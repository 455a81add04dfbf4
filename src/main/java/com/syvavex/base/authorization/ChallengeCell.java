/*
 * Shows one received challenge as a text line: setChallenge keeps the challenge for getChallenge
 * and builds the text from a localized format filled with the game name, then the issuer's name.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.R;

/**
 * A view, that represents 1 challenge in the activity's list
 */
public class ChallengeCell extends TextView {

    private PagerActivity.Challenge challenge;

    public ChallengeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerActivity.Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(PagerActivity.Challenge challenge) {
        this.challenge = challenge;

        String format = getContext().getString(R.string.pager_challenge_recieved);
        String gameName = getContext().getString(R.string.game_name);
        setText(String.format(format, gameName, challenge.getIssuerName()));

    }
}
