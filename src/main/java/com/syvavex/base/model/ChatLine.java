/*
 * Immutable chat message record holding the sender and receiver ids, the display name, and ARGB
 * colours for the name and text.
 */
package com.syvavex.base.model;

public class ChatLine {

    public static final int COLOR_FREE = 0xFF000000;
    public static final int COLOR_DEFAULT = 0xFF000000;
    public static final int COLOR_MONEY = 0xFF0000FF;
    public static final String START_SYMBOL = "> ";

    public final int senderPid;
    public final int recieverPid;
    public final String name;
    public final int nameColor;
    public final String text;
    public final int textColor;

    /**
     * A colour of 0, which is fully transparent in ARGB, is replaced with opaque black; for
     * example, textColor 0 becomes 0xFF000000.
     */
    ChatLine(int senderPid, int recieverPid, String name,
							 int nameColor, String text, int textColor) {
        this.senderPid = senderPid;
        this.recieverPid = recieverPid;
        this.name = name;

        if ( nameColor == 0) {
            this.nameColor = COLOR_DEFAULT;
        } else {
            this.nameColor = nameColor;
        }

        this.text = text;

        if ( textColor == 0) {
            this.textColor = COLOR_DEFAULT;
        } else {
            this.textColor = textColor;
        }
    }
}
