/*
 * Builds the shared part of a create-table screen and hands the chosen table options back to the
 * caller. onCreate loads the starting options from the intent extra, from a file saved by the last
 * create, or from fresh defaults. It then adds selectors whose listeners write each choice
 * straight into that one options object. A terms checkbox gates a paid fee: checking it needs a
 * complete registration and a confirmed email, forces a rated game and enables the fee dialog,
 * while unchecking resets the fee to zero. createTableClick saves the options as the next defaults
 * and finishes with them as the result, and subclasses add their own selectors to the three
 * protected containers after super.onCreate.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base activity for create table dialog. Common parts here.
 * 
 * Extending subclasses can add game-specific views (i.e. number of poker players) to
 * <code>topOptionsContainer</code>, <code>middleOptionsContainer</code> and
 * <code>bottomOptionsContainer</code> after calling <code>super.onCreate(savedInstanceState)</code>.
 * 
 */
public abstract class BaseCreateTableActivity extends BaseActivity {

	/**
	 * Single options object, edited in place by every selector listener and returned by
	 * createTableClick.
	 */
	private TableOptions currentTableOptions;

	protected LinearLayout topOptionsContainer;
	protected LinearLayout middleOptionsContainer;
	protected LinearLayout bottomOptionsContainer;
	private LinearLayout optionsContainer;
	private Button termsButton;
	private Button feeButton;
	private BooleanValueSelectorView ratedGame;
	private CheckBox termsReadCheckBox;

	/**
	 * Parameter for the intent that this activity is created with; allows to set default table options to display when
	 * creating the table. NOTE: this is a serializable (as opposed to parcelable).
	 */
	public final static String INTENT_EXTRA_DEFAULT_OPTIONS = "DEFAULT_OPTIONS";
	/**
	 * Parameter set for intent to which the on create table handler redirects the user (intent that finishes this
	 * activity).
	 */
	public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

	/**
	 * Sources are tried in order: the intent extra, then the file written by
	 * saveDefaultTableOptions, then createNewTableOptions when both give null. The cost is set to
	 * 0 in every case, so a fee is never carried over.
	 */
	private TableOptions getDefaultTableOptions() {
		TableOptions options;
		if (getIntent().hasExtra(INTENT_EXTRA_DEFAULT_OPTIONS)) {
			options = (TableOptions) getIntent().getSerializableExtra(INTENT_EXTRA_DEFAULT_OPTIONS);
		} else {
			options = (TableOptions) Serializer.restoreFromFile(this, "defaultTableOptions");
		}
		if (options == null) {
			options = createNewTableOptions();
		}
		options.cost = 0;
		return options;
	}

	/**
	 * Subclasses override this if they want to return their own derived TableOptions. This is dependent of
	 * <code>INTENT_EXTRA_DEFAULT_OPTIONS</code> ; if DEFAULT_OPTIONS is set in the intent (thus restored), then their
	 * concrete type should be used
	 * 
	 * @return new TableOptions object
	 */
	protected TableOptions createNewTableOptions() {
		return new TableOptions.Builder().create();
	}

	/**
	 * Uses the same file name that getDefaultTableOptions restores from.
	 */
	private void saveDefaultTableOptions(TableOptions options) {
		Serializer.serializeToFile(this, options, "defaultTableOptions");
	}

	protected TableOptions getCurrentTableOptions() {
		return currentTableOptions;
	}

	/**
	 * Adds a new IntegerValueSelector view to container
	 * 
	 * @param container
	 * @param name
	 * @param options
	 * @param defaultOption
	 * @param listener
	 */
	protected IntegerValueSelectorView addIntegerValueSelector(LinearLayout container, String name,
			List<NamedInteger> options, NamedInteger defaultOption,
			IntegerValueSelectorView.OnIntegerValueSelectedListener listener) {
		IntegerValueSelectorView v = new IntegerValueSelectorView(this, null);
		v.setLabel(name);
		v.setPossibleValues(options);
		v.setSelectedValue(defaultOption);
		v.setListener(listener);
		container.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return v;
	}

	/**
	 * Adds a new BooleanValueSelector view to container
	 * 
	 * @param container
	 * @param value
	 * @param listener
	 */
	protected BooleanValueSelectorView addBooleanValueSelector(LinearLayout container, NamedBoolean value,
			BooleanValueSelectorView.OnBooleanValueSelectedListener listener) {
		// setNamedBoolean checks the box before it installs its change handler, and the listener
		// is attached afterwards, so the starting value does not reach the listener.
		BooleanValueSelectorView v = new BooleanValueSelectorView(this, null);
		v.setNamedBoolean(value);
		v.setListener(listener);
		container.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return v;
	}

	/**
	 * Returns the first option in list order whose price is at least cost, or else the last
	 * option. Example: prices 0, 5 and 10 with a cost of 7 give the 10 option; a cost of 20 also
	 * gives the last one.
	 */
	private Player.PriceOption getPriceOptionByCost(List<Player.PriceOption> options, int cost) {
		for (int i = 0; i < options.size(); i++) {
			Player.PriceOption o = options.get(i);
			if (o.price >= cost)
				return o;
		}
		return options.get(options.size() - 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_table_layout);
		// The options must be loaded before the selectors below, since each selector reads its
		// starting value from them.
		currentTableOptions = getDefaultTableOptions();

		optionsContainer = (LinearLayout) findViewById(R.id.optionsContainer);
		topOptionsContainer = (LinearLayout) optionsContainer.findViewById(R.id.topOptionsContainer);
		middleOptionsContainer = (LinearLayout) optionsContainer.findViewById(R.id.middleOptionsContainer);
		bottomOptionsContainer = (LinearLayout) optionsContainer.findViewById(R.id.bottomOptionsContainer);

		// common parts: middle part - generic settings boolean options
		ratedGame = addBooleanValueSelector(
				middleOptionsContainer,
				new NamedBoolean(getCurrentTableOptions().ratingGame, getString(R.string.create_table_rated_game)),
				new BooleanValueSelectorView.OnBooleanValueSelectedListener() {

					// The rated-game selector is kept in a field because the terms checkbox later
					// forces and locks it.
					public void onBooleanValueSelected(NamedBoolean value) {
						getCurrentTableOptions().ratingGame = value.getVal();
					}
				});
		addBooleanValueSelector(
				middleOptionsContainer,
				new NamedBoolean(getCurrentTableOptions().inviteOnly, getString(R.string.create_table_on_invitation_only)),
				new BooleanValueSelectorView.OnBooleanValueSelectedListener() {

					public void onBooleanValueSelected(NamedBoolean value) {
						getCurrentTableOptions().inviteOnly = value.getVal();
					}
				});
		addBooleanValueSelector(
				middleOptionsContainer,
				new NamedBoolean(getCurrentTableOptions().ladder, getString(R.string.create_table_ladder)),
				new BooleanValueSelectorView.OnBooleanValueSelectedListener() {

					public void onBooleanValueSelected(NamedBoolean value) {
						getCurrentTableOptions().ladder = value.getVal();
					}
				});
		addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().noWatchers,
				getString(R.string.create_table_disallow_watchers)),
				new BooleanValueSelectorView.OnBooleanValueSelectedListener() {

					public void onBooleanValueSelected(NamedBoolean value) {
						getCurrentTableOptions().noWatchers = value.getVal();
					}
				});

		// common parts: bottom part - time per move

		final String postfix = getString(R.string.min);
		// Values are in seconds, as the labels show: 20 is a third of a minute and 600 is ten
		// minutes.
		List<NamedInteger> timePerMove = new ArrayList<NamedInteger>();
		timePerMove.add(new NamedInteger(20, "1/3 " + postfix));
		timePerMove.add(new NamedInteger(30, "1/2 " + postfix));
		timePerMove.add(new NamedInteger(60, "1 " + postfix));
		timePerMove.add(new NamedInteger(120, "2 " + postfix));
		timePerMove.add(new NamedInteger(240, "4 " + postfix));
		timePerMove.add(new NamedInteger(300, "5 " + postfix));
		timePerMove.add(new NamedInteger(420, "7 " + postfix));
		timePerMove.add(new NamedInteger(600, "10 " + postfix));

		// Falls back to the 30-second entry when the stored time matches none of the listed
		// values, for example a stored 90.
		NamedInteger defaultTime = timePerMove.get(1);

		for (NamedInteger time : timePerMove) {
			if (time.getVal() == getCurrentTableOptions().timePerMove) {
				defaultTime = time;
				break;
			}
		}

		addIntegerValueSelector(bottomOptionsContainer, getString(R.string.create_table_time_per_move), timePerMove,
				defaultTime, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {

					public void onIntegerValueSelected(NamedInteger value) {
						getCurrentTableOptions().timePerMove = value.getVal();
					}
				});

		// The current player comes from the shared TCP client's data provider; its price options
		// fill the fee dialog and the fee button text.
		Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();

		final List<Player.PriceOption> priceOptions = me.getAvailablePriceOptions();

		termsButton = (Button) findViewById(R.id.termsButton);
		feeButton = (Button) findViewById(R.id.feeButton);
		termsReadCheckBox = (CheckBox) findViewById(R.id.termsReadCheckbox);
		termsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent termsIntent = new Intent(BaseCreateTableActivity.this, WebViewActivity.class);
				termsIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
				startActivity(termsIntent);

			}
		});
		// With no fee, the terms box starts unchecked and the fee button starts empty and
		// disabled; a non-zero cost shows the description of the matching option.
		if (getCurrentTableOptions().cost == 0) {
			termsReadCheckBox.setChecked(false);
			feeButton.setText("");
			feeButton.setEnabled(false);
		} else {
			termsReadCheckBox.setChecked(true);
			feeButton.setText(getPriceOptionByCost(priceOptions, getCurrentTableOptions().cost).description);
			feeButton.setEnabled(true);
		}

		termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				// Checking the box needs both a confirmed email and a completed registration.
				// Otherwise the box is unchecked again, which reruns this listener's else branch
				// and keeps the cost at 0, and then the registration dialog opens.
				if (isChecked) {
					// check if we have rights to buy a ticket or not
					if (!HTTPClient.getInstance().isEmailConfirmed()
							|| !HTTPClient.getInstance().isRegistrationComplete()) {
						// full registration is required first
						termsReadCheckBox.setChecked(false);
						showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
						return;
					}
					// set rating game and disable this checkbox
					ratedGame.setValue(true);
					// setValue goes through the view's checkbox, so its listener also sets
					// ratingGame to true; the choice is then locked while a fee applies.
					// Unchecking below unlocks it but leaves it on.
					ratedGame.setEnabled(false);
					// enable fee chooser
					feeButton.setEnabled(true);
					// The second price option is the starting fee, matching index 1, which is
					// preselected in the fee dialog.
					Player.PriceOption selectedPriceOption = priceOptions.get(1);
					getCurrentTableOptions().cost = selectedPriceOption.price;
					feeButton.setText(selectedPriceOption.description);
				} else {
					ratedGame.setEnabled(true);
					getCurrentTableOptions().cost = 0;
					feeButton.setEnabled(false);
					feeButton.setText("");
				}
			}
		});
		// init dialog
		AlertDialog.Builder feeBuilder = new AlertDialog.Builder(this);
		// The dialog lists price options in list order, so the index passed to onClick picks the
		// same entry from priceOptions.
		CharSequence[] options = priceOptions.toArray(new CharSequence[priceOptions.size()]);

		final AlertDialog feeDialog = feeBuilder.setSingleChoiceItems(options, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Player.PriceOption selectedPriceOption = priceOptions.get(which);
						getCurrentTableOptions().cost = selectedPriceOption.price;
						feeButton.setText(selectedPriceOption.description);
						dialog.dismiss();
					}
				}).create();
		feeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				feeDialog.show();
			}
		});
	}

	/**
	 * Sends the user to the first missing step: signup when registration is incomplete, otherwise
	 * email confirmation. When both are done, OK opens nothing.
	 */
	private void showFullRegistrationRequaredDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// first we are required to complete registration phase
				if (!HTTPClient.getInstance().isRegistrationComplete()) {
					Intent intent = new Intent(BaseCreateTableActivity.this, VipSignupActivity.class);
					startActivity(intent);
				} else if (!HTTPClient.getInstance().isEmailConfirmed()) {
					// email is not confirmed, so open confirmation screen
					Intent intent = new Intent(BaseCreateTableActivity.this, ConfirmSignupActivity.class);
					startActivity(intent);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Saves before finishing so the next create screen starts from these choices, though with the
	 * cost reset to 0. The options go back to the caller in the result intent as a serializable
	 * extra.
	 */
	public void createTableClick(View v) {
		saveDefaultTableOptions(getCurrentTableOptions());
		Intent intent = new Intent(this, MainHallActivity.class);
		intent.putExtra(INTENT_EXTRA_TABLE_OPTIONS, getCurrentTableOptions());
		setResult(RESULT_OK, intent);
		finish();
	}
}
