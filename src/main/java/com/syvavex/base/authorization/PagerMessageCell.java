/*
 * A list cell that shows one pager message. Once inflated, it caches its three text views;
 * setMessage then fills them with a title built from the signed-in user's name, the message's
 * formatted timestamp and its HTML text with tappable links. The bound message is kept so callers
 * can read it back with getMessage.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;

public class PagerMessageCell extends LinearLayout {

    private TextView titleView;
    private TextView timeView;
    private TextView textView;

    private PagerActivity.PagerMessage message;

    public PagerMessageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups happen here rather than in the constructor because the children exist only
        // after inflation finishes, and setMessage relies on all three being set.
        titleView = (TextView) findViewById(R.id.titleView);
        timeView = (TextView) findViewById(R.id.timeView);
        textView = (TextView) findViewById(R.id.textView);
    }

    public PagerActivity.PagerMessage getMessage() {
        return message;
    }

    public void setMessage(PagerActivity.PagerMessage message) {
        this.message = message;
        String userName = HTTPClient.getInstance().currentUserInfo.userName;
        titleView.setText(String.format(getContext().getString(R.string.pager_admin_message_title), userName));
        timeView.setText(message.formatTimestamp());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(message.getText()));
    }
}
