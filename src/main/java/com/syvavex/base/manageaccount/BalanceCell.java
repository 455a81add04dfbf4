/*
 * Shows one statement row inside a RelativeLayout and holds the row data types. BalanceItem
 * carries the texts of one row and replaces a known English title with a localized string resource
 * when the app locale is not "en". The view finds its labels in onFinishInflate, and setBalance
 * then fills them and colors the amount by its sign. BalanceItemType maps the server's type string
 * to a constant that decides what tapping a row does.
 */
package com.syvavex.base.manageaccount;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;

import java.util.regex.Pattern;

/**
 * Переиспользуемая ячейка баланса
 */
class BalanceCell extends RelativeLayout {

	/**
	 * Immutable after construction; only the title is transformed, the other texts are stored as
	 * given.
	 */
	public static class BalanceItem {
		private String amount;
		private String title;
		private String subtitle;
		private String balance;
		private String id;
		private BalanceItemType type;

		public BalanceItem(String id, String title, String subtitle, String amount, String balance, BalanceItemType type) {
			this.id = id;
			this.title = localizeText(title);
			this.subtitle = subtitle;
			this.balance = balance;
			this.amount = amount;
			this.type = type;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getBalance() {
			return balance;
		}

		public String getAmount() {
			return amount;
		}

		public BalanceItemType getType() {
			return type;
		}

		/**
		 * Tries each LocalizableMessage in declaration order and returns the first successful
		 * translation; with locale "en", or when no pattern matches, the text comes back
		 * unchanged.
		 */
		private String localizeText(String text) {
			String locale = BaseApplication.getInstance().getString(R.string.locale);
			if (!locale.equals("en")) {
				Log.d("Trying to localize chat message: " + text);
				for (LocalizableMessage message : LocalizableMessage.values()) {
					if (message.matches(text)) {
						try {
							// localize ignores the text and returns the resource string, so only
							// exact whole-string matches are translated.
							text = message.localize(text);
							return text;
						} catch (Exception e) {
							if (Log.LOG_ENABLED) {
								Log.e("Cannot localize " + text);
								e.printStackTrace();
							}
						}
					}
				}
				Log.w("Cannot localize chat message: " + text);
			}
			return text;
		}
	}

	BalanceItem balance = null;
	private TextView title;
	private TextView subtitle;
	private TextView amount;
	private TextView balanceLabel;

	public BalanceCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalanceItem getBalance() {
		return balance;
	}

	/**
	 * onFinishInflate must have run first, since the label fields are null until then.
	 */
	public void setBalance(BalanceItem balance) {
		this.balance = balance;
		String amountText = balance.getAmount();
		amount.setText(amountText);
		// The sign is judged from the text, so "-3" is shown red and "3" green.
		if (!amountText.contains("-")) {
			// green color
			amount.setTextColor(0xFF008000);
		} else {
			// red color
			amount.setTextColor(0xFFF00000);
		}
		title.setText(balance.getTitle());
		balanceLabel.setText(balance.getBalance());
		subtitle.setText(balance.getSubtitle());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			title = (TextView) findViewById(R.id.titleLabel);
			subtitle = (TextView) findViewById(R.id.subtitleLabel);
			// The amount goes in the view with id balanceLabel, while the balanceLabel field is
			// bound to noteLabel.
			amount = (TextView) findViewById(R.id.balanceLabel);
			balanceLabel = (TextView) findViewById(R.id.noteLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each constant pairs a string resource with a pattern anchored at both ends, so the whole
	 * title must match.
	 */
	private enum LocalizableMessage {
		MINI_TOURNEY_WINNINGS_ADDED(R.string.account_statement_mini_tourney_winnings_added,
				"^Mini-tourney winnings added$"), MINI_TOURNEY_WINNINGS_DEDUCTED(
				R.string.account_statement_mini_tourney_winnings_deducted, "^Mini-tourney winnings deducted$"),
		MINI_TOURNEY_ENTRY_FEE_DEDUCTED(R.string.account_statement_mini_tourney_entry_fee_deducted,
				"^Mini-tourney fee deducted$"), MINI_TOURNEY_ENTRY_FEE_REFUNDED(
				R.string.account_statement_mini_tourney_entry_fee_refunded, "^Mini-tourney fee refunded$"),
		ARCADE_TOURNEY_WINNINGS_ADDED(R.string.account_statement_arcade_tourney_winnings_added,
				"^Arcade-tourney winnings added$"), ARCADE_TOURNEY_WINNINGS_DEDUCTED(
				R.string.account_statement_arcade_tourney_winnings_deducted, "^Arcade-tourney winnings deducted$"),
		ARCADE_TOURNEY_ENTRY_FEE_DEDUCTED(R.string.account_statement_arcade_tourney_entry_fee_deducted,
				"^Arcade-tourney fee deducted$"), ARCADE_TOURNEY_ENTRY_FEE_REFUNDED(
				R.string.account_statement_arcade_tourney_entry_fee_refunded, "^Arcade-tourney fee refunded$"),;

		private final int stringId;
		private final Pattern regex;

		private LocalizableMessage(int stringRes, String regex) {
			stringId = stringRes;
			this.regex = Pattern.compile(regex);
		}

		private String getString() {
			return BaseApplication.getInstance().getString(stringId);
		}

		public boolean matches(String text) {
			return regex.matcher(text).matches();
		}

		public String localize(String text) {
			return getString();
		}
	}

	public enum BalanceItemType {
		UNKNOWN(""), MATCH("match"), VIRTUAL_GOODS("vgood"), TOURNEY("tourney");

		private String id;

		private BalanceItemType(String id) {
			this.id = id;
		}

		/**
		 * Matching ignores case, so "VGOOD" gives VIRTUAL_GOODS; null, empty or unmatched input
		 * gives UNKNOWN.
		 */
		public static BalanceItemType fromString(String id) {
			if (!TextUtils.isEmpty(id)) {
				for (BalanceItemType type : values()) {
					if (type.id.equalsIgnoreCase(id)) {
						return type;
					}
				}
				return UNKNOWN;
			}
			return UNKNOWN;
		}

	}
}
