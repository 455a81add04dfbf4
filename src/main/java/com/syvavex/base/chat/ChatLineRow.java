/*
 * Displays one ChatLine as a single text row and, when a name is present, colors the speaker name
 * separately from the message.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ChatLine;

class ChatLineRow extends TextView
{
	private ChatLine line;

	public ChatLineRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Large screens get 18dip text.
		if ( BaseApplication.isLargeScreen() )
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		line = null;
	}

	public ChatLine getChatLine()
	{
		return line;
	}

	public void setChatLine(ChatLine line)
	{
		this.line = line;
		// Null only clears the stored line; the text already shown stays.
		if ( this.line != null )
		{
			if ( TextUtils.isEmpty(this.line.name) )
			{
				setText(this.line.text);
				setTextColor(this.line.textColor);
			}
			else
			{
				// Name and text are joined, so "Dealer: " plus "hi" gives span 0-8 in nameColor
				// and 8-10 in textColor.
				String content = this.line.name + this.line.text;
				Spannable coloredString = new SpannableString(content);
				coloredString.setSpan(new ForegroundColorSpan(this.line.nameColor), 0, this.line.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				coloredString.setSpan(new ForegroundColorSpan(this.line.textColor), this.line.name.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(coloredString);
			}
		}
	}
}
