package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Button types
 */
public enum ButtonType
{
	UNDO("UNDO", R.string.BTN_UNDO),
	START("START", R.string.BTN_START),
	NEWGAME("NEW GAME", R.string.BTN_NEWGAME),
	CONTINUE("CONTINUE", R.string.BTN_CONTINUE),
	SHOW("SELECT", R.string.BTN_SELECT),
	CONFIRM("CONFIRM", R.string.BTN_CONFIRM),
	SCORE("SCORE", R.string.BTN_SCORE),
	PASS("PASS", R.string.BTN_PASS),
	KNOCK("KNOCK", R.string.BTN_KNOCK),
	CANCEL("CANCEL", R.string.BTN_CANCEL),
	INVITE("INVITE", R.string.BTN_INVITE);
	
	/** Button id*/
	public final String name;
	/** Button text */
	public final String text;
	/** Button regExp pattern */
	public final Pattern p;

	/**
	 * @param str button id as it appears in messages
	 * @param strId resource id of the button text
	 */
	ButtonType(String str,int strId)
	{
		// text is looked up from the application at enum initialisation, so BaseApplication must
		// exist before ButtonType is first used.
		name=str;
		// str goes into the regex unescaped. At least one character must come before it, so a
		// message that starts with the id does not match.
		p=Pattern.compile("(.+)"+str+"(.*)");
		text=BaseApplication.getInstance().getString(strId);
	}
	
	/**
	 * Extracts the Button Type contained in a message.
	 * @param msg
	 * @return the first button type whose pattern matches msg, or null
	 */
	public static ButtonType buttonTypeForMessage(CharSequence msg) 
	{
		// Types are tried in declaration order, so when several ids occur the earliest constant
		// wins, not the earliest position in msg.
		for(int i=0;i<ButtonType.values().length;i++)
		{
			Matcher m=ButtonType.values()[i].p.matcher(msg);
			if(m.find())
				return ButtonType.values()[i];
		}
		return null;
	}

	/**
	 * get msg content without Button string
	 * Removes only one entry of button name from msg
	 * @param msg 
	 * @return Message without the Button string
	 */
	public CharSequence messageWithoutButton(CharSequence msg) 
	{
		Matcher m=p.matcher(msg);
		// The greedy (.+) takes the last occurrence, e.g. "A UNDO B UNDO" becomes "A UNDO B ".
		if(m.find())
			return m.group(1)+m.group(2);
		else
			return msg;
	}
}
