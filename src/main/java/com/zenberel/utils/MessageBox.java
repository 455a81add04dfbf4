/*
 * Builds single-button message dialogs whose ok option has a null handler. Overloads without a
 * Context build the message with the application instance and hand it to the Messenger singleton
 * through postMessage. Those taking a Context show the dialog directly on that context.
 * Resource-id overloads resolve their strings first and then delegate to the matching String form.
 */
package com.zenberel.utils;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;

public class MessageBox {
    /**
     * The application instance serves the string lookups, so the context-free overloads need no
     * Activity.
     */
    private static Context getContext() {
        return BaseApplication.getInstance();
    }

	/**
	 * Shows message dialog.
	 * @param title - dialog title
	 * @param text - dialog text
	 */
	public static final void show(String title, String text) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(text);
        builder.addOption(getContext().getString(R.string.ok), null);
		Messenger.getInstance().postMessage(builder.create());
	}
	
	/**
	 * Shows message dialog.
	 * @param context - context used to show the dialog
	 * @param title - dialog title
	 * @param text - dialog text
	 */
	public static final void show(Context context, String title, String text) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(text);
		builder.addOption(context.getString(R.string.ok), null);
		// Shown right away on the given context instead of going through postMessage.
		builder.create().showDialog(context);
	}
	
	public static final void show(Context context, int titleResId, String text) {
		String title = context.getString(titleResId);
		show(context, title, text);
	}
	
	public static final void show(Context context, String title, int textResId) {
		String text = context.getString(textResId);
		show(context, title, text);
	}
	
	public static final void show(Context context, int titleResId, int textResId) {
		String title = context.getString(titleResId);
		String text = context.getString(textResId);
		show(context, title, text);
	}

    /**
     * The title is resolved from the application's resources, and the context-free String overload
     * then posts the message.
     */
    public static final void show(int titleResId, String text) {
        String title = getContext().getString(titleResId);
        show(title, text);
    }

    public static final void show(String title, int textResId) {
        String text = getContext().getString(textResId);
        show(title, text);
    }

    public static final void show(int titleResId, int textResId) {
        String title = getContext().getString(titleResId);
        String text = getContext().getString(textResId);
        show(title, text);
    }
}
