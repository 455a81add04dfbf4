/*
 * Shows messages as alert dialogs in the foreground activity, limits how often they appear, and
 * queues the ones it cannot show yet. The enum's single instance registers with BaseActivity when
 * it is created, so each time an activity resumes the queue is drained into it. postMessage tries
 * to show a message at once when an activity is in the foreground and queues it when the throttle
 * blocks it. With no activity showing it only queues the message, and also posts an urgent one as
 * a notification. The queue keeps at most four entries and drops the oldest first. Message chooses
 * buttons or a list based on how many options it has, while subclasses draw their own layouts.
 * MessageBuilder assembles a plain Message.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvavex.base.game.ResultsActivity;
import com.syvavex.base.game.model.NotificationService;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {

	/**
	 * The enum constructor runs once, when the class is first used, and that is the moment the
	 * listener is registered.
	 */
	INSTANCE;

	public static Messenger getInstance() {
		return INSTANCE;
	}

	/**
	 * Pending messages, oldest at the head. Before each offer, a size above 3 drops the head: size
	 * 4 is polled to 3, and the offer brings it back to 4.
	 */
	private Queue<Message> delayedMessages = new LinkedList<Message>();

	Messenger() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}

	public void postMessage(String title, String message) {
		postMessage(title, message, false);
	}

	public void postMessage(String title, String message, boolean isUrgent) {
		// With no options, checkbox or cancel listener, the dialog shows a single OK button.
		postMessage(new Message(title, message, null, null, null, null), isUrgent);
	}

	public void postMessage(Message message) {
		postMessage(message, false);
	}

	public void postMessage(Message message, boolean isUrgent) {
		Context context = BaseActivity.getCurrentActivity();
		if (context != null) {
			// A message blocked by the throttle goes to the tail of the queue and waits for the
			// next dismissal or resume.
			if (!presentMessageAsAlert(context, message)) {
				if (delayedMessages.size() > 3) {
					delayedMessages.poll();
				}
				delayedMessages.offer(message);
			}
		} else {
			// The urgent flag only matters when no activity is showing; the message is still
			// queued as well.
			if (isUrgent) {
				NotificationService.setNotificationText(message.title, message.message);
			}
			if (delayedMessages.size() > 3) {
				delayedMessages.poll();
			}
			delayedMessages.offer(message);
		}

	}

	/**
	 * 20,000 ms, which is twenty seconds.
	 */
	private static final long MIN_TIME_BEFORE_NEXT_ALERT = 20000;

	private long previousAlertTime = 0;
	private boolean previousAlertActive = false;

	/**
	 * Returns false only when an earlier alert is still open and was shown less than 20 s ago;
	 * otherwise it shows the message and returns true. For example, with an alert shown at t=0 and
	 * never dismissed, a message at t=5000 is blocked, but one at t=25000 is shown on top because
	 * 25000 − 0 ≥ 20000.
	 */
	private boolean presentMessageAsAlert(Context context, Message message) {
		long now = System.currentTimeMillis();
		if (previousAlertActive && now - previousAlertTime < MIN_TIME_BEFORE_NEXT_ALERT) {
			Log.d("Blocking message: " + message.title);
			return false;
		} else {
			Log.d("Presenting message: " + message.title);
			AlertDialog dialog = message.showDialog(context);
			if (dialog != null) {
				previousAlertTime = System.currentTimeMillis();
				previousAlertActive = true;
				// Dismissing the alert resets the throttle and drains the queue into whichever
				// activity is current at that time.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.d("Alert dismissed");
						previousAlertTime = 0;
						previousAlertActive = false;
						presentNextPendingMessage(BaseActivity.getCurrentActivity());
					}
				});
			} else {
				// A null dialog, as FreeWinMessage returns, resets the throttle, so the next
				// message is not blocked.
				previousAlertTime = 0;
				previousAlertActive = false;
			}

			return true;
		}
	}

	/**
	 * The head is only peeked until it has been shown, so a blocked message keeps its place. After
	 * a dialog is shown the throttle usually blocks the next one, so the loop shows one message.
	 * Messages whose showDialog returns null let it go on: for a queue of [FreeWin, A, B], both
	 * FreeWin and A are shown and B stays queued.
	 */
	private void presentNextPendingMessage(Context context) {
		if (context != null) {
			while (delayedMessages.size() > 0) {
				Message nextMessage = delayedMessages.peek();
				if (!presentMessageAsAlert(context, nextMessage))
					break;
				else
					delayedMessages.poll();
			}
		}
	}

	@Override
	public void onActivityDidAppear(Activity context) {
		presentNextPendingMessage(context);
	}

	/**
	 * Does nothing, so queued messages wait for the next activity to appear.
	 */
	@Override
	public void onActivityDidDisappear() {

	}

	public static class Message {

		public final String title;
		public final String message;
		public final List<Option> options;
		public final CompoundButton.OnCheckedChangeListener checkboxListener;
		public final String checkboxTitle;
		public final DialogInterface.OnCancelListener cancelListener;

		/**
		 * Must be set to true for three options to appear as three buttons; otherwise three
		 * options are shown as a list.
		 */
		public boolean threeButtons;

		private Message(String title, String message, List<Option> options, String checkboxTitle,
				CompoundButton.OnCheckedChangeListener checkboxListener, DialogInterface.OnCancelListener cancelListener) {
			super();
			this.title = title;
			this.message = message;
			// Copying the list means that later addOption calls on the builder do not change a
			// Message that was already created.
			if (options == null) {
				this.options = null;
			} else {
				this.options = new ArrayList<Messenger.Option>(options);
			}
			this.checkboxListener = checkboxListener;
			this.checkboxTitle = checkboxTitle;
			this.cancelListener = cancelListener;
		}

		private boolean hasOptions() {
			return (options != null && options.size() > 0);
		}

		private boolean hasCheckbox() {
			return (checkboxListener != null);
		}

		public AlertDialog showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);
			builder.setMessage(message);

			// Zero options give an OK button, and one option fills the negative button. Two
			// options fill negative and then positive, and three with threeButtons fill negative,
			// neutral and positive. Any other count, such as four options, becomes a single-choice
			// list.
			if (!hasOptions()) {
				builder.setNegativeButton(R.string.ok, null);
			} else if (options.size() == 1) {
				Option negativeOption = options.get(0);
				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
			} else if (options.size() == 2) {
				Option negativeOption = options.get(0);
				Option positiveOption = options.get(1);

				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
				builder.setPositiveButton(positiveOption.title, positiveOption.listener);
			} else if (threeButtons && options.size() == 3) {
				Option negativeOption = options.get(0);
				Option neutralOption = options.get(1);
				Option positiveOption = options.get(2);

				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
				builder.setNeutralButton(neutralOption.title, neutralOption.listener);
				builder.setPositiveButton(positiveOption.title, positiveOption.listener);
			} else {
				String[] list = new String[options.size()];
				for (int i = 0; i < options.size(); i++) {
					list[i] = options.get(i).title;
				}

				// In list mode the message text is dropped so that only the option titles appear.
				// The -1 means no item starts out selected.
				builder.setMessage(null);
				builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index, and it matches the order of options.
						// The chosen option's listener is called before the dialog is dismissed.
						Option selectedOption = options.get(which);
						selectedOption.listener.onClick(dialog, which);
						dialog.dismiss();
					}
				});
			}

			// Cancelable and the cancel callback are set only when a cancel listener was given;
			// otherwise the builder's defaults stay.
			if (cancelListener != null) {
				builder.setCancelable(true);
				builder.setOnCancelListener(cancelListener);
			}

			AlertDialog alert = builder.create();
			// The checkbox depends only on the listener being present, so a null title still adds
			// it. The inflated checkbox becomes the dialog's content view.
			if (hasCheckbox()) {
				CheckBox checkbox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.alert_dialog_checkbox,
						null);
				checkbox.setText(checkboxTitle);
				checkbox.setOnCheckedChangeListener(checkboxListener);
				alert.setView(checkbox);
			}
			// The returned dialog is already visible.
			alert.show();
			return alert;
		}
	}

	public static class TicketWinMessage extends Message {

		public TicketWinMessage(String title, String message) {
			// The empty option list is never read, because this subclass's showDialog ignores
			// options.
			super(title, message, new LinkedList<Messenger.Option>(), null, null, null);
		}

		/**
		 * Shows the message in the coin_dialog layout with a single OK button, ignoring the base
		 * class's option rules.
		 */
		public AlertDialog showDialog(final Context context) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);

			builder.setPositiveButton(context.getString(R.string.ok), null);

			ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.coin_dialog, null);
			TextView messageView = (TextView) v.findViewById(R.id.messageView);

			messageView.setText(message);
			builder.setView(v);

			AlertDialog dialog = builder.create();
			dialog.show();

			return dialog;
		}

	}

	public static class DoubleMessage extends Message {

		public final String pipCount;

		public final View.OnClickListener onTakeClicledListener;
		public final View.OnClickListener onDropClicledListener;
		public final View.OnClickListener onViewBoardClicledListener;

		/**
		 * The three listeners take the place of options; each is later called with a null view.
		 */
		public DoubleMessage(String title, String message, String pipCount, View.OnClickListener onTakeClicledListener,
				View.OnClickListener onDropClicledListener, View.OnClickListener onViewBoardClicledListener) {
			super(title, message, new LinkedList<Messenger.Option>(), null, null, null);

			this.pipCount = pipCount;
			this.onTakeClicledListener = onTakeClicledListener;
			this.onDropClicledListener = onDropClicledListener;
			this.onViewBoardClicledListener = onViewBoardClicledListener;
		}

		@Override
		public AlertDialog showDialog(final Context context) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);

			ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.double_dialog, null);
			TextView titleView = (TextView) v.findViewById(R.id.titleView);

			Button takeButton = (Button) v.findViewById(R.id.takeButton);
			Button dropButton = (Button) v.findViewById(R.id.dropButton);
			Button viewTableButton = (Button) v.findViewById(R.id.viewBoardButton);
			TextView pipCountView = (TextView) v.findViewById(R.id.pipCount);

			takeButton.getBackground().setColorFilter(0x3300FF00, PorterDuff.Mode.MULTIPLY);
			dropButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);

			builder.setView(v);

			// Cancelling the dialog, for example with the back key, acts like pressing the
			// view-board button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onViewBoardClicledListener.onClick(null);
				}
			});

			final AlertDialog dialog = builder.create();
			// The dialog is shown before the text and click handlers are set on the views that
			// were looked up earlier.
			dialog.show();

			titleView.setText(message);

			takeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each button dismisses the dialog before calling its listener.
					dialog.dismiss();
					onTakeClicledListener.onClick(null);
				}
			});

			dropButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onDropClicledListener.onClick(null);
				}
			});

			viewTableButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onViewBoardClicledListener.onClick(null);
				}
			});

			pipCountView.setText(pipCount);

			return dialog;
		}

	}

	public static class FreeWinMessage extends Message {

		public FreeWinMessage(String title, String message) {
			super(title, message, new LinkedList<Messenger.Option>(), null, null, null);
		}

		public AlertDialog showDialog(final Context context) {

			// Shows a full-width ResultsActivity dialog and returns null, so Messenger sets no
			// dismiss hook and does not throttle the next message.
			ResultsActivity resultsDialog = new ResultsActivity(context, title, message);
			resultsDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
			resultsDialog.show();
			return null;
		}

	}

	/**
	 * Options keep the order they are added in, which decides which button or list position each
	 * one gets.
	 */
	public static class MessageBuilder {

		private String title;
		private String message;
		private List<Option> options = new LinkedList<Option>();
		private String checkboxTitle;
		private CompoundButton.OnCheckedChangeListener checkboxListener;
		private DialogInterface.OnCancelListener cancelListener;

		public MessageBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MessageBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageBuilder addOption(String name, DialogInterface.OnClickListener listener) {
			Option option = new Option(name, listener);
			options.add(option);
			return this;
		}

		/**
		 * A later call replaces the earlier title and listener; a null listener means no checkbox
		 * appears.
		 */
		public MessageBuilder addCheckbox(String checkboxTitle, CompoundButton.OnCheckedChangeListener checkboxListener) {
			this.checkboxTitle = checkboxTitle;
			this.checkboxListener = checkboxListener;
			return this;
		}

		public MessageBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		/**
		 * Can be called more than once, and each Message gets its own copy of the options.
		 */
		public Message create() {
			return new Message(title, message, options, checkboxTitle, checkboxListener, cancelListener);
		}

	}

	public static class Option {

		public final String title;
		public final DialogInterface.OnClickListener listener;

		/**
		 * Private, so options come only from MessageBuilder.addOption.
		 */
		private Option(String title, DialogInterface.OnClickListener listener) {
			this.title = title;
			this.listener = listener;
		}
	}

}
