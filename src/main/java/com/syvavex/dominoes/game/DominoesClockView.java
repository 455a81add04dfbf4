/*
 * Subclass of ClockView that only adds the two-argument constructor used when a view is inflated
 * from XML.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.util.AttributeSet;

import com.syvavex.base.game.ClockView;

/**
 * Game clock graphic element
 * 
 */
public class DominoesClockView extends ClockView {

    public DominoesClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
