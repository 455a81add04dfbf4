/*
 * Names the two sides of a game, each with a numeric code and a title string resource, and
 * converts from int and text codes.
 */
package com.syvavex.base.game.model;

import com.syvavex.base.R;

/**
 * General abstraction of a color for the two sides of a game.
 * 
 */
public enum Color {

   WHITE(0, R.string.white), BLACK(1, R.string.black);

   public final int value;
   public final int titleRes;

   private Color(int value, int titleRes) {
      this.value = value;
      this.titleRes = titleRes;
   }

   public static Color fromInt(int pcolor) {
      return (pcolor == 0) ? WHITE : (pcolor == 1) ? BLACK : null;
   }

   /**
    * Matching ignores case; R and RED map to BLACK, and unknown text gives null.
    */
   public static Color fromString(String sColor) {
      return sColor.equalsIgnoreCase("W") || sColor.equalsIgnoreCase("WHITE") ? WHITE : sColor.equalsIgnoreCase("R")
               || sColor.equalsIgnoreCase("RED") ? BLACK : null;
   }

   public Color reverse() {
      return this == WHITE ? BLACK : WHITE;
   }
}
