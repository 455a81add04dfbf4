/*
 * Runs the lobby screen. One list shows the server's tables, then a divider row, then the online
 * players. One-second Handler loops refresh that list, the status line and the player header from
 * the shared TCP client's DataProvider. The same Handler runs loops for a progress indicator while
 * no current player exists, the invitation badge blink, tournament polling and the buy-tickets
 * banner timer. onResume posts these loops and onPause removes all of them except the blink. One
 * banner slot shows either an upcoming tournament, the in-house buy-tickets banner for non-money
 * players, or an ad-network banner.
 */
package com.syvavex.base.mainhall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.chat.PlayerTableHeader;
import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.support.MoreGamesActivity;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.tournament.TournamentCell;
import com.syvavex.base.tournament.TournamentDetailsActivity;
import com.syvavex.base.tournament.TournamentsListActivity;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.ijsbrandslob.appirater.Appirater;
import com.zenberel.utils.AutoResizeTextView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the invitations listener registered in onResume. It is also the banner
 * AdListener that showAppropriateBanner attaches to the adsdk banner. The interstitial requests
 * use their own anonymous listeners instead.
 */
public class MainHallActivity extends BaseActivity implements
		DataProvider.OnInvitationsListChangeListener, AdListener {

	/**
	 * Static, so it outlives this activity instance. When onResume finds it false, it shows the
	 * confirm-email dialog and sets it back to true, so each false setting produces the prompt
	 * only once.
	 */
	public static boolean IS_EMAIL_CONFIRM = true;
	public static boolean JUST_CONNECTED;

	/**
	 * Request code passed by createTable. onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int MAIN_HALL_INVOKED = 1;

	/**
	 * Intent extra key under which the create-table screen hands back its TableOptions with
	 * RESULT_OK.
	 */
	public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

	/**
	 * Consecutive ids starting at Menu.FIRST. onCreateOptionsMenu adds items with them and
	 * onMenuItemSelected switches on them.
	 */
	public static final int MENU_TABLE = Menu.FIRST;
	public static final int MENU_PREFERENCES = Menu.FIRST + 1;
	public static final int MENU_TICKET = Menu.FIRST + 2;
	public static final int MENU_ACCOUNT = Menu.FIRST + 3;
	public static final int MENU_TOURNAMENT = Menu.FIRST + 4;
	public static final int MENU_MORE_GAMES = Menu.FIRST + 5;
	public static final int MENU_EXIT = Menu.FIRST + 6;

	private ViewGroup rootElement;
	private RelativeLayout headerContainer;
	private ListView listView;

	private LinearLayout invitationsBox;
	private RelativeLayout ticketBox;

	private TextView ticketLabel;
	private AutoResizeTextView userNameLabel;
	private TextView userRatingLabel;
	private ImageView userAvatarView;

	private TextView totalLabel;
	private TextView lastActivityLabel;
	private TextView invitationsCountBadge;
	private Button menuButton;
	private Button helpButton;

	private SyvaVexBanner syvaVexBanner;
	private AdView googleBanner;
	private TournamentCell tournamentBanner;
	/**
	 * The tournament handed to tournamentBanner. It is null when no pending tournament starts
	 * within the polling window or once its start time has passed.
	 */
	private Tournament nextTournament;

	private MainHallTableHeader tablesHeader;
	private PlayerTableHeader playersHeader;

	/**
	 * Kept so the Play and Watch buttons inside the dialog's custom view can dismiss the dialog.
	 * Buttons in a custom view do not close an AlertDialog on their own.
	 */
	private DialogInterface joinDialog;
	/**
	 * Kept so onPrepareOptionsMenu can retitle this item without searching the menu.
	 */
	private MenuItem tournamentsItem;

	private MiniChatView miniChat;

	private AdManager mobFoxInterstitialAd;
	private InterstitialAd googleInterstitialAd;
	private com.adsdk.sdk.banner.AdView mobFoxBanner;
	/**
	 * Two flags rather than one, so three states are possible. Both false means no answer has come
	 * from the adsdk banner yet. The Google banner is only tried once the NotAvailable flag is
	 * actually true.
	 */
	private boolean mobFoxBannerAvailable;
	private boolean mobFoxBannerNotAvailable;

	/**
	 * Wall-clock time of the previous checkBuyTicketsBanner run. A value of 0 means there is no
	 * previous run to measure from.
	 */
	private long lastBuyTicektsBannerCheck;
	/**
	 * Static, so visible time accumulates across every instance of this activity in the process.
	 * This class only ever adds to it, so once it reaches the cap the buy-tickets banner is not
	 * offered again.
	 */
	private static long buyTicketsBannerVisibleDuration;
	private static final long BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION = 20000;

	/**
	 * Created with the activity on the main thread, so every runnable posted here runs on the UI
	 * thread and may touch views directly.
	 */
	final Handler handler = new Handler();
	private Adapter adapter;
	/**
	 * Invitation count from the previous onInvitationsListChanged call. It is compared with the
	 * new count so the badge blinks only when the count grows.
	 */
	private int activeInvites = 0;
	/**
	 * Number of visibility toggles done in the current blink run. It is reset to 0 before each run
	 * starts.
	 */
	private int blinkCount = 0;
	/**
	 * Updates the header at once when the provider switches players, instead of waiting for the
	 * next one-second refresh. It also re-picks the banner, because money-player status decides
	 * which banner may appear.
	 */
	private DataProvider.OnCurrentPlayerChangeListener currentPlayerChangeListener = new DataProvider.OnCurrentPlayerChangeListener() {

		@Override
		public void onCurrentPlayerChange() {
			Player currentPlayer = TCPClient.getSharedClient()
					.getDataProvider().getCurrentPlayer();

			Bitmap userAvatar = currentPlayer
					.getAvatar(Player.AvatarSize.BIG);
			userNameLabel.setText(currentPlayer.getName());
			userRatingLabel
					.setText(String.valueOf(currentPlayer.getRating()));

			// A missing avatar clears the image, so the previous player's picture never stays on
			// screen.
			if (userAvatar == null) {
				userAvatarView.setImageDrawable(null);
			} else {
				BitmapDrawable d = new BitmapDrawable(
						getResources(), userAvatar);
				userAvatarView.setImageDrawable(d);
			}

			showAppropriateBanner();
		}
	};

	/**
	 * Both versions start at -1, so the first refresh loads the lists whenever the provider
	 * reports any other version.
	 */
	private int tableVersion = -1;
	private int playersVersion = -1;

	/**
	 * Every second, replaces the adapter's tables and players only when the provider's version
	 * counter has changed. This avoids a re-sort and notifyDataSetChanged on every tick. It also
	 * refreshes the name, rating and avatar when a current player exists. It keeps rescheduling
	 * itself until onPause removes it.
	 */
	private final Runnable refreshTablesList = new Runnable() {
		@Override
		public void run() {
			final DataProvider dataSource = TCPClient.getSharedClient()
					.getDataProvider();

			int newTablesVersion = dataSource.getTablesListVersion();
			if (tableVersion != newTablesVersion) {
				adapter.replaceTables(dataSource.getTables());
				tableVersion = newTablesVersion;
			}

			int newPlayersVersion = dataSource.getPlayersListVersion();
			if (playersVersion != newPlayersVersion) {
				adapter.replacePlayers(dataSource.getPlayersList());
				playersVersion = newPlayersVersion;
			}

			final Player currentPlayer = TCPClient.getSharedClient()
					.getDataProvider().getCurrentPlayer();

			if (currentPlayer != null) {
				Bitmap userAvatar = currentPlayer
						.getAvatar(Player.AvatarSize.BIG);
				userNameLabel.setText(currentPlayer.getName());
				userRatingLabel
						.setText(String.valueOf(currentPlayer.getRating()));

				if (userAvatar == null) {
					userAvatarView.setImageDrawable(null);
				} else {
					BitmapDrawable d = new BitmapDrawable(
							getResources(), userAvatar);
					userAvatarView.setImageDrawable(d);
				}
			}

			// Reposting at the end makes this a fixed-delay loop: the next run starts one second
			// after this one finishes.
			handler.postDelayed(refreshTablesList, 1000);
		}
	};

	/**
	 * Every second, rebuilds the status line: the total player count, the last join or leave
	 * activity with that player's name, and the ticket balance formatted with Float.toString.
	 */
	private final Runnable refreshStatusLine = new Runnable() {

		@Override
		public void run() {
			TCPClient client = TCPClient.getSharedClient();
			DataProvider provider = client.getDataProvider();

			totalLabel.setText(getString(R.string.total)
					+ Integer.toString(provider.getPlayersCount()));

			DataProvider.PlayerListActivity activity = provider
					.getLastActivity();
			// UNKNOWN means no activity has been recorded yet. The label is blanked in that case
			// and getLastActivityPlayer is not called.
			if (activity == DataProvider.PlayerListActivity.UNKNOWN) {
				lastActivityLabel.setText("");
			} else {
				lastActivityLabel.setText(getString(activity.textResId)
						+ provider.getLastActivityPlayer().getName());
			}

			Player currentPlayer = TCPClient.getSharedClient()
					.getDataProvider().getCurrentPlayer();

			if (currentPlayer != null) {
				ticketLabel.setText(Float.toString(currentPlayer.getAccount()));
			}

			handler.postDelayed(refreshStatusLine, 1000);
		}
	};

	/**
	 * Two-state poll kept in the runnable's own field. While the indicator is hidden, each run
	 * shows it if there is no current player and always reschedules itself. So a player lost later
	 * also brings the indicator back. While the indicator is showing, it hides it as soon as a
	 * player appears. It keeps polling only while the client is connected, so a lost connection
	 * leaves the indicator up and ends the loop.
	 */
	private Runnable waitForCurrentPlayer = new Runnable() {
		private boolean showingProgressIndicator = false;

		@Override
		public void run() {
			if (!showingProgressIndicator) {
				DataProvider provider = TCPClient.getSharedClient()
						.getDataProvider();

				if (provider.getCurrentPlayer() == null) {
					TabBarActivity.setProgressViewVisible(true);
					showingProgressIndicator = true;
				}

				handler.postDelayed(this, 1000);
			} else {
				DataProvider provider = TCPClient.getSharedClient()
						.getDataProvider();

				if (provider.getCurrentPlayer() != null) {
					TabBarActivity.setProgressViewVisible(false);
					showingProgressIndicator = false;
				} else if (TCPClient.getSharedClient().isConnected()) {
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Blinks the badge in four toggles, then leaves it visible. Starting from visible, the trace
	 * is as follows. Run 1 hides the badge and waits 500 ms. Run 2 shows it and waits 130 ms. Run
	 * 3 hides it and waits 500 ms. Run 4 brings blinkCount to 4, forces the badge visible and
	 * stops.
	 */
	Runnable invitesBlink = new Runnable() {
		@Override
		public void run() {
			int visibility = invitationsCountBadge.getVisibility();
			if (visibility == View.INVISIBLE) {
				invitationsCountBadge.setVisibility(View.VISIBLE);
			} else {
				invitationsCountBadge.setVisibility(View.INVISIBLE);
			}

			blinkCount++;

			if (blinkCount < 4) {
				if (visibility == View.INVISIBLE) {
					handler.postDelayed(this, 130);
				} else {
					handler.postDelayed(this, 500);
				}
			} else {
				invitationsCountBadge.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Starts a GetNextTournamentTask and repeats every 180000 ms (three minutes). onResume posts
	 * it without delay, so the first fetch happens on resume.
	 */
	private Runnable refreshTournamentBanner = new Runnable() {

		@Override
		public void run() {
			new GetNextTournamentTask().execute();
			handler.postDelayed(refreshTournamentBanner, 180000);
		}

	};

	/**
	 * Once a second, refreshes the banner countdown. When the start time has passed, it clears
	 * nextTournament and re-picks the banner, so the slot falls back to the other banners.
	 */
	private Runnable refreshTournamentTime = new Runnable() {

		@Override
		public void run() {
			if (nextTournament != null) {
				if (nextTournament.getSecondsUntilStart() < 0) {
					nextTournament = null;
					tournamentBanner.setTournament(nextTournament);
					showAppropriateBanner();
				}

				tournamentBanner.refreshTime();
			}

			handler.postDelayed(this, 1000);
		}

	};

	/**
	 * Adds the elapsed time to the static duration while the buy-tickets banner is visible.
	 * Suppose showAppropriateBanner posts this loop with lastBuyTicektsBannerCheck set to 0. The
	 * first run then adds nothing, and each later run adds about 1000 ms. Around the twentieth
	 * later run the total reaches 20000 and banner selection is re-run. If the banner is found
	 * hidden, the loop ends without counting.
	 */
	private Runnable checkBuyTicketsBanner = new Runnable() {

		@Override
		public void run() {
			if (syvaVexBanner.getVisibility() == View.VISIBLE) {
				if (lastBuyTicektsBannerCheck != 0) {
					buyTicketsBannerVisibleDuration += System
							.currentTimeMillis() - lastBuyTicektsBannerCheck;
				}

				// At the cap it hands off to showAppropriateBanner. That call now gets false from
				// shouldDisplayBuyTicketsBanner and moves on to the ad banners, so the loop is not
				// reposted.
				if (buyTicketsBannerVisibleDuration >= BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION) {
					showAppropriateBanner();
				} else {
					handler.postDelayed(this, 1000);
				}

				lastBuyTicektsBannerCheck = System.currentTimeMillis();
			} else {
				lastBuyTicektsBannerCheck = 0;
			}
		}

	};

	/**
	 * Broadcast on logout so receivers holding the named permission can drop their shared session.
	 */
	public static final String ACTION_CLEAR_SESSION = "com.galrodex.gamesuite.CLEAR_SESSION";

	/**
	 * setContentView must come before initControls, because initControls looks up every view by
	 * id. The click listeners are attached afterwards because the fields they use are only set by
	 * initControls.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainhall_layout);
		Avatar.initAvatars(this);
		initControls();
		invitationsBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(MainHallActivity.this,
						InvitesActivity.class);
				startActivity(intent);
			}
		});
		userNameLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Accounts that have completed registration go to account management. All others
				// are sent to the signup screen.
				if (HTTPClient.getInstance().isRegistrationComplete()) {
					Intent intent = new Intent(MainHallActivity.this,
							ManageAccountActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainHallActivity.this,
							VipSignupActivity.class);
					startActivity(intent);
				}
			}
		});
		ticketBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The balance screen needs both a confirmed email and completed registration.
				// Otherwise a dialog explains which step is missing.
				if (HTTPClient.getInstance().isEmailConfirmed()
						&& HTTPClient.getInstance().isRegistrationComplete()) {
					Intent balanceIntent = new Intent(MainHallActivity.this,
							BalanceActivity.class);
					startActivity(balanceIntent);
				} else {
					showFullRegistrationRequaredDialog(MainHallActivity.this);
				}
			}
		});

		// Button widths are 0 until the first layout pass, so text sizing waits for a global
		// layout callback. The listener then removes itself, so the sizing runs only once.
		rootElement.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						adjustTextSize(menuButton);
						adjustTextSize(helpButton);

						rootElement.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		initializeInterstitialAd();
	}

	/**
	 * Preloads one adsdk interstitial for non-money players, treating a missing current player as
	 * non-money. If the adsdk reports no ad and AdMob is enabled, the anonymous listener loads the
	 * Google interstitial instead. The Google object is created before requestAd is called, so it
	 * already exists when that fallback runs.
	 */
	protected void initializeInterstitialAd() {
		Player currentPlayer = TCPClient.getSharedClient().getDataProvider()
				.getCurrentPlayer();
		boolean isMoneyPlayer = currentPlayer != null
				&& currentPlayer.isMoneyPlayer();

		mobFoxInterstitialAd = new AdManager(
				this, "http://my.mobfox.com/vrequest.php", getString(R.string.mobfox_id),
				false);
		mobFoxInterstitialAd.setListener(new AdListener() {
			
			@Override
			public void noAdFound() {
				Log.i("MobFox ad not found");
				
				if (BaseApplication.getInstance().isAdMobEnabled()) {
					AdRequest request = new AdRequest();
					request.addTestDevice("DB44829B52D2BBA70AA9297A78984CD9");

					googleInterstitialAd
							.loadAd(request);
				}
			}
			
			@Override
			public void adShown(Ad arg0, boolean arg1) {}
			
			@Override
			public void adLoadSucceeded(Ad arg0) {
				Log.i("MobFox ad loaded");
			}
			
			@Override
			public void adClosed(Ad arg0, boolean arg1) {}
			
			@Override
			public void adClicked() {}
		});

		if (BaseApplication.getInstance().isAdMobEnabled()) {
			googleInterstitialAd = new InterstitialAd(this, getString(R.string.addmob_id));
		}

		if (!isMoneyPlayer) {
			mobFoxInterstitialAd.requestAd();
		}
	}

	/**
	 * Shows a wait dialog and requests a fresh adsdk interstitial. On success it dismisses the
	 * dialog and shows that ad. If no ad is found, it dismisses the dialog and falls back to the
	 * interstitial preloaded in initializeInterstitialAd. Failing that, it uses the Google
	 * interstitial when AdMob is enabled and that ad is ready. Otherwise nothing is shown.
	 */
	public void showInterstitialAd() {
		Log.i("showInterstitialAd called");
		
		final Dialog dialog = ProgressDialog.show(this, null,
				getString(R.string.please_wait));
		final AdManager manager = new AdManager(this,
				"http://my.mobfox.com/vrequest.php", getString(R.string.mobfox_id), true);
		manager.setListener(new AdListener() {
			
			@Override
			public void noAdFound() {
				dialog.dismiss();
				
				if (mobFoxInterstitialAd.isAdLoaded()) {
					mobFoxInterstitialAd.showAd();
				} else if (BaseApplication.getInstance().isAdMobEnabled()
						&& googleInterstitialAd.isReady()) {
					googleInterstitialAd.show();
				}
			}
			
			@Override
			public void adShown(Ad arg0, boolean arg1) {}
			
			@Override
			public void adLoadSucceeded(Ad arg0) {
				dialog.dismiss();
				manager.showAd();
			}
			
			@Override
			public void adClosed(Ad arg0, boolean arg1) {}
			
			@Override
			public void adClicked() {}
		});

		manager.requestAd();
	}

	/**
	 * Grows the text one pixel at a time from its current size and applies the last size whose
	 * successor failed the test. The test passes while the text, allowing 4 px of slack, fits the
	 * padded width and the size is below 16 dp. Example: start 20 px, text fits at 21 and 22 but
	 * not at 23, so 22 px is applied. The result is never smaller than the starting size.
	 */
	@SuppressWarnings("deprecation")
	private void adjustTextSize(TextView textView) {
		String text = textView.getText().toString();
		TextPaint paint = new TextPaint(textView.getPaint());
		int width = textView.getWidth() - textView.getPaddingLeft()
				- textView.getPaddingRight();
		float textSize = paint.getTextSize();
		float maxTextSize = DIPConvertor.dptopx(16);

		do {
			textSize = paint.getTextSize();
			paint.setTextSize(textSize + 1);
		} while (paint.measureText(text) - 4 < width && textSize < maxTextSize);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Restarts every loop that onPause stopped, points the mini chat at the shared DataProvider
	 * and re-registers both provider listeners. Banner animation starts before
	 * showAppropriateBanner decides whether that banner is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.handler.post(refreshTablesList);
		this.handler.post(refreshStatusLine);
		this.handler.post(waitForCurrentPlayer);

		miniChat.setDataSource(TCPClient.getSharedClient().getDataProvider());

		TCPClient.getSharedClient()
				.getDataProvider()
				.setOnCurrentPlayerChangeListener(currentPlayerChangeListener);

		DataProvider data = TCPClient.getSharedClient().getDataProvider();
		data.addOnInvitationsListChangeListener(this);
		// Calling the listener directly syncs the badge with invitations that arrived while
		// paused. activeInvites keeps its last value, so the badge blinks only if the count grew
		// in the meantime. On the first resume that value is 0, so any invitation causes a blink.
		onInvitationsListChanged(data.getInvitationsList());

		if (!IS_EMAIL_CONFIRM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			AlertDialog dialog = builder
					.setTitle(R.string.confirm_requared_title)
					.setMessage(R.string.confirm_requared_message)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											MainHallActivity.this,
											ConfirmSignupActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();

			dialog.show();

			IS_EMAIL_CONFIRM = true;
		}

		handler.post(refreshTournamentBanner);
		// The countdown loop starts a second after the immediate tournament fetch is posted. It
		// does nothing until that fetch sets nextTournament.
		handler.postDelayed(refreshTournamentTime, 1000);

		// Appirater counts this foreground entry toward its rating prompt; true lets it decide
		// whether to prompt now.
		Appirater appirater = new Appirater(this);
		appirater.appEnteredForeground(true);

		syvaVexBanner.startAnimating();
		showAppropriateBanner();
	}

	/**
	 * Removes the provider listeners and the Handler loops, so no callbacks update this screen's
	 * views while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshTablesList);
		handler.removeCallbacks(refreshStatusLine);

		TCPClient.getSharedClient()
				.getDataProvider()
				.removeOnCurrentPlayerChangeListener(currentPlayerChangeListener);

		TCPClient.getSharedClient().getDataProvider()
				.removeOnInvitationsListChangeListener(this);

		handler.removeCallbacks(refreshTournamentBanner);
		handler.removeCallbacks(refreshTournamentTime);
		handler.removeCallbacks(checkBuyTicketsBanner);
		handler.removeCallbacks(waitForCurrentPlayer);

		syvaVexBanner.stopAnimating();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK result with TableOptions attached sends a create request. A cancelled
		// or empty result is ignored. -1 is passed as the first argument of sendTable.
		if (requestCode == MAIN_HALL_INVOKED) {
			if (resultCode == Activity.RESULT_OK) {
				TableOptions tableOptions = (TableOptions) data
						.getSerializableExtra(INTENT_EXTRA_TABLE_OPTIONS);

				if (tableOptions != null) {
					TCPClient.getSharedClient().sendTable(-1, tableOptions);
				}
			}
		}
	}

	/**
	 * The adapter starts with empty lists, which the first refreshTablesList run fills. Both
	 * headers are inflated into headerContainer, and the scroll listener shows the one matching
	 * the topmost visible row.
	 */
	private void initControls() {
		rootElement = (ViewGroup) findViewById(R.id.rootElement);
		headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);

		listView = (ListView) this.findViewById(R.id.listView);
		listView.setItemsCanFocus(true);
		adapter = new Adapter(new ArrayList<BaseTable>(),
				new ArrayList<Player>());
		listView.setAdapter(adapter);

		tablesHeader = (MainHallTableHeader) getLayoutInflater().inflate(
				R.layout.main_hall_table_header, headerContainer, false);

		playersHeader = (PlayerTableHeader) getLayoutInflater().inflate(
				R.layout.chat_players_table_header_2, headerContainer, false);

		menuButton = (Button) findViewById(R.id.menuButton);
		helpButton = (Button) findViewById(R.id.helpButton);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Section 0 covers table rows and an empty table list. Any later position,
				// including the divider, counts as the players section.
				int section = adapter.getSectionIndex(firstVisibleItem);
				if (section == 0) {
					tablesHeader.setVisibility(View.VISIBLE);
					playersHeader.setVisibility(View.GONE);
				} else {
					tablesHeader.setVisibility(View.INVISIBLE);
					playersHeader.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The divider position returns null, which matches neither instanceof test, so
				// tapping it does nothing.
				Object item = adapter.getItem(position);

				if (item instanceof BaseTable) {
					showTableJoinDialog((BaseTable) item);
				} else if (item instanceof Player) {
					Intent intent = new Intent(MainHallActivity.this,
							ChatPlayerInfoActivity.class);
					intent.putExtra("PLAYER_EXTRA",
							((Player) item).getPid());
					startActivity(intent);
				}
			}
		});

		// A new sort column re-sorts the current tables in place. replaceTables sorts incoming
		// data with the same comparator, so the chosen order survives later refreshes.
		tablesHeader
				.addOnComparatorChangedListener(new OnComparatorChangedListener() {
					@Override
					public void onComparatorChanged() {
						Collections.sort(adapter.tables,
								tablesHeader.getComparator());
						adapter.notifyDataSetChanged();
					}
				});

		playersHeader
				.addOnComparatorChangedListener(new OnComparatorChangedListener() {

					@Override
					public void onComparatorChanged() {
						Collections.sort(adapter.players,
								playersHeader.getHeader());
						adapter.notifyDataSetChanged();
					}
				});

		// Both headers start visible until the first onScroll call picks one.
		tablesHeader.setVisibility(View.VISIBLE);
		playersHeader.setVisibility(View.VISIBLE);

		headerContainer.addView(tablesHeader);
		headerContainer.addView(playersHeader);

		// All banners start hidden. showAppropriateBanner, first called from onResume, decides
		// which one appears.
		syvaVexBanner = (SyvaVexBanner) findViewById(R.id.syvaVexBanner);
		syvaVexBanner.setVisibility(View.GONE);
		
		tournamentBanner = (TournamentCell) findViewById(R.id.tournamentBanner);
		tournamentBanner.setVisibility(View.GONE);
		tournamentBanner.setSingleLine(true);
		tournamentBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent i = new Intent(MainHallActivity.this,
						TournamentDetailsActivity.class);
				// Passes whatever nextTournament holds when the tap happens.
				i.putExtra("tournament",
						nextTournament);
				startActivity(i);
			}
		});

		miniChat = (MiniChatView) findViewById(R.id.miniChatView);

		ticketLabel = (TextView) findViewById(R.id.ticketLabel);
		userNameLabel = (AutoResizeTextView) findViewById(R.id.userNameLabel);
		userRatingLabel = (TextView) findViewById(R.id.userRatingLabel);
		userAvatarView = (ImageView) findViewById(R.id.userAvatar);

		// A short tap on the mini chat opens the full chat screen.
		miniChat.setOnTouchListener(new View.OnTouchListener() {
			private float startX;
			private float startY;
			private long startTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					startTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap means movement under 10 px on each axis and release within 500 ms.
					// Longer or moving gestures are left to the view as scrolls.
					if (Math.abs(event.getX() - startX) < 10
							&& Math.abs(event.getY() - startY) < 10
							&& System.currentTimeMillis() - startTime < 500) {
						onChatButtonClick(null);
					}
				}
				// Returning false never consumes the event, so the mini chat still receives every
				// touch for its own scrolling.
				return false;
			}
		});

		totalLabel = (TextView) findViewById(R.id.totalLabel);
		lastActivityLabel = (TextView) findViewById(R.id.lastActivityLabel);
		invitationsCountBadge = (TextView) findViewById(R.id.badge);

		invitationsBox = (LinearLayout) findViewById(R.id.badgeBox);
		ticketBox = (RelativeLayout) findViewById(R.id.ticketBox);
	}

	/**
	 * Builds a dialog with one row for Play and one for Watch. Each row is a button when the
	 * action is allowed, or white text giving the reason when it is not. For paid tables, a
	 * balance changed since the session began shows the reconnection dialog instead and no join
	 * dialog appears.
	 */
	public void showTableJoinDialog(BaseTable item) {
		final BaseTable table = item;

		TCPClient client = TCPClient.getSharedClient();
		DataProvider provider = client.getDataProvider();
		Player currentPlayer = provider.getCurrentPlayer();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.main_hall_table_action_title)
				+ table.getTableNumber());

		// Later failing checks overwrite playMessage and watchMessage. So when several checks
		// fail, the message shown is the last one's: invite-only beats full, too-poor beats
		// not-money, and no-watchers beats paid-table.
		boolean canPlay = true;
		boolean canWatch = true;

		String playMessage = null;
		String watchMessage = null;

		if (table.isAllPlaying()) {
			playMessage = getString(R.string.join_table_too_full);
			canPlay = false;
		}
		if (table.getOpt().inviteOnly) {
			playMessage = getString(R.string.join_table_invite_only);
			canPlay = false;
		}

		if (table.getOpt().cost > 0) {
			boolean showError = false;
			HTTPClient httpClient = HTTPClient.getInstance();

			if (httpClient.didBalanceChange()) {
				HTTPClient.showReconnectionRequaredDialog();
				return;
			}

			if (!httpClient.currentUserInfo.isMoneyPlayer()) {
				playMessage = getString(R.string.join_table_not_money);
				canPlay = false;
				showError = true;
			}

			// Play requires at least half the table cost in balance. Example: cost 10 gives a
			// threshold of 5, so a balance of 4.9 is refused and 5 is allowed.
			if (httpClient.currentUserInfo.accountBalance < table.getOpt().cost / 2) {
				playMessage = getString(R.string.join_table_too_poor);
				canPlay = false;
				showError = true;
			}

			// The Buy tickets button appears only when play was refused for an account reason, not
			// when the table is full or invite-only.
			if (showError) {
				builder.setPositiveButton(R.string.buy_tickets,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								buyTickets(MainHallActivity.this);
							}
						});
			}
		}

		// Watching is never offered on a paid table, whatever the account state.
		if (table.getOpt().cost > 0) {
			canWatch = false;
			watchMessage = getString(R.string.join_table_no_watch_ticket);
		}
		if (table.getOpt().noWatchers) {
			canWatch = false;
			watchMessage = getString(R.string.join_table_no_watch_allowed);
		}

		String play = canPlay ? getString(R.string.main_hall_table_action_play)
				: playMessage;
		String watch = canWatch ? getString(R.string.main_hall_table_action_watch)
				: watchMessage;

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				DIPConvertor.dptopx(30));
		playParams.leftMargin = DIPConvertor.dptopx(8);
		playParams.rightMargin = DIPConvertor.dptopx(8);
		playParams.topMargin = DIPConvertor.dptopx(8);
		playParams.bottomMargin = DIPConvertor.dptopx(8);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

		if (canPlay) {
			Button firstItem = new Button(this);
			firstItem.setLayoutParams(buttonParams);
			firstItem.setText(play);
			firstItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCPClient.getSharedClient()
							.getDataProvider()
							.joinTable(MainHallActivity.this, table.getTid(),
									TCPClient.JoinMode.PLAY, false);
					// joinTable runs first, then the stored dialog is dismissed. joinDialog is
					// already assigned because the button can only be tapped after create and
					// show.
					joinDialog.dismiss();
				}
			});
			l.addView(firstItem);
		} else {
			TextView firstItem = new TextView(this);
			firstItem.setTextColor(Color.WHITE);
			firstItem.setLayoutParams(playParams);
			firstItem.setTextSize(18);
			firstItem.setText(play);
			l.addView(firstItem);
		}

		if (canWatch) {
			Button secondItem = new Button(this);
			secondItem.setLayoutParams(buttonParams);
			secondItem.setText(watch);
			secondItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCPClient.getSharedClient()
							.getDataProvider()
							.joinTable(MainHallActivity.this, table.getTid(),
									TCPClient.JoinMode.WATCH, false);
					joinDialog.dismiss();
				}
			});
			l.addView(secondItem);
		} else {
			TextView secondItem = new TextView(this);
			secondItem.setLayoutParams(playParams);
			secondItem.setTextSize(18);
			secondItem.setTextColor(Color.WHITE);
			secondItem.setText(watch);
			l.addView(secondItem);
		}

		builder.setView(l);

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
					}
				});

		joinDialog = builder.create();
		((Dialog) joinDialog).show();
	}

	/**
	 * The table id -1 and the invites-button extra are passed to ChatActivity. The View argument
	 * is unused, so the mini chat's touch listener calls this with null.
	 */
	public void onChatButtonClick(final View v) {
		final Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", -1);
		intent.putExtra("intent_extra_allow_invites_button", true);
		startActivity(intent);
	}

	public void showChat(View view) {
		Intent chatIntent = new Intent(this, ChatActivity.class);
		startActivity(chatIntent);
	}

	public void showPreferences() {
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesIntent);
	}

	/**
	 * The create-table screen class comes from the application object. Its result is read in
	 * onActivityResult under MAIN_HALL_INVOKED.
	 */
	public void createTable() {
		Intent createIntent = new Intent(this, BaseApplication.getInstance()
				.getCreateTableActivity());
		startActivityForResult(createIntent, MAIN_HALL_INVOKED);
	}

	/**
	 * The badge text always shows the new count, but only an increase starts a blink. Example:
	 * going from 2 to 3 blinks, while going from 3 to 2 only updates the number.
	 */
	@Override
	public void onInvitationsListChanged(List<BaseTable> newList) {
		int invites = newList.size();
		invitationsCountBadge.setText(Integer.toString(invites));

		if (invites > activeInvites) {
			blinkCount = 0;
			handler.post(invitesBlink);
		}
		activeInvites = invites;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TABLE, 0, getString(R.string.menu_create_table))
				.setIcon(R.drawable.menu_create_table);
		menu.add(0, MENU_PREFERENCES, 0, getString(R.string.menu_preferences))
				.setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_TICKET, 0, getString(R.string.menu_buy_tickets))
				.setIcon(R.drawable.menu_buy_tickets);
		menu.add(0, MENU_ACCOUNT, 0, getString(R.string.menu_manage_account))
				.setIcon(R.drawable.menu_manage_account);
		// Added with the plural title. onPrepareOptionsMenu switches it to the singular while the
		// client is in a tournament.
		tournamentsItem = menu.add(0, MENU_TOURNAMENT, 0,
				getString(R.string.tournaments)).setIcon(
				R.drawable.tournament_icon);
		menu.add(0, MENU_MORE_GAMES, 0, getString(R.string.more_games_title))
				.setIcon(R.drawable.more_games_icon);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * While the progress view is visible this returns false, so the menu does not open. Otherwise
	 * it retitles the tournaments item from the client's current tournament and defers to the
	 * superclass.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		if (!TabBarActivity.isProgressViewVisible()) {
			TCPClient client = TCPClient.getSharedClient();

			if (client.getTournament() == null) {
				tournamentsItem.setTitle(R.string.tournaments);
			} else {
				tournamentsItem.setTitle(R.string.tournament);
			}

			result = super.onPrepareOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TABLE:
			createTable();
			break;
		case MENU_PREFERENCES:
			showPreferences();
			break;
		case MENU_ACCOUNT:
			if (HTTPClient.getInstance().isRegistrationComplete()) {
				Intent intent = new Intent(this, ManageAccountActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, VipSignupActivity.class);
				startActivity(intent);
			}
			break;
		case MENU_TICKET:
			buyTickets(this);
			break;
		case MENU_EXIT:
			onBackPressed();
			break;
		// With no current tournament, the list screen opens. Otherwise the details screen for the
		// client's tournament opens.
		case MENU_TOURNAMENT:
			TCPClient client = TCPClient.getSharedClient();
			if (client.getTournament() == null) {
				showTournaments(null);
			} else {
				showTournament(null);
			}
			break;

		case MENU_MORE_GAMES:
			Intent i = new Intent(MainHallActivity.this,
					MoreGamesActivity.class);
			startActivity(i);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Static so any screen can call it with its own Context. It needs a confirmed email and
	 * completed registration, then routes to the signature screen when the HTTP client requires
	 * one, and to the ticket purchase screen otherwise.
	 */
	public static void buyTickets(final Context context) {
		HTTPClient client = HTTPClient.getInstance();

		if (client.isEmailConfirmed() && client.isRegistrationComplete()) {
			if (client.needsSignature()) {
				Intent i = new Intent(context, SignatureActivity.class);
				context.startActivity(i);
			} else {
				Intent i = new Intent(context, BuyTicketsActivity.class);
				context.startActivity(i);
			}
		} else {
			showFullRegistrationRequaredDialog(context);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored entirely while the progress view is visible.
		if (!TabBarActivity.isProgressViewVisible()) {
			final TCPClient client = TCPClient.getSharedClient();
			// Inside a tournament, the positive button calls leaveTournamentRoom and the neutral
			// one logs out and switches to the login screen. Outside a tournament, a plain logout
			// confirmation is shown.
			if (client.getTournament() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.tournament_exit_promt);
				builder.setPositiveButton(R.string.tournament_return,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								client.leaveTournamentRoom();
							}
						});
				builder.setNeutralButton(R.string.tournament_exit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								client.logout();
								switchToLoginScreen();
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.logout_message);
				builder.setPositiveButton(R.string.logout,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Money-player status is read before disconnecting and clearing
								// the session. It decides afterwards whether an interstitial
								// follows the logout.
								Player currentPlayer = TCPClient
										.getSharedClient().getDataProvider()
										.getCurrentPlayer();
								boolean imMoneyPlayer = currentPlayer != null
										&& currentPlayer.isMoneyPlayer();

								TCPClient.getSharedClient().disconnect();

								HTTPClient.getInstance().setSession(null);
								HTTPClient.getInstance().setUser(null);
								Intent tabBar = new Intent(MainHallActivity.this,
										TabBarActivity.class);
								// These extras ask TabBarActivity to clear its screens, add the
								// login screen and switch to it. SINGLE_TOP lets an existing
								// instance at the top receive them.
								tabBar.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								tabBar.putExtra(
										"intent_param_clear", true);
								tabBar.putExtra(
										"intent_param_add_screens",
										EnumSet.of(TabBarActivity.Tab.LOGIN));
								tabBar.putExtra(
										"intent_param_switch_to_tab",
										TabBarActivity.Tab.LOGIN);
								startActivity(tabBar);

								// Sent to receivers holding the single sign-on permission. Any
								// exception is only logged, so logout still completes.
								try {
									Intent i = new Intent(ACTION_CLEAR_SESSION);
									BaseApplication.getInstance().sendBroadcast(
											i, "com.galrodex.gamesuite.SINGLE_SIGN_ON");
								} catch (Exception e) {
									Log.w("Cannot clear single sign-on notification", e);
								}

								if (!imMoneyPlayer) {
									showInterstitialAd();
								}
							}
						});

				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		}
	}

	/**
	 * OK sends an unregistered user to signup, or a registered user with an unconfirmed email to
	 * confirmation. When both steps are already done, OK only lets the dialog close.
	 */
	public static void showFullRegistrationRequaredDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.main_menu_full_registration_requared);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!HTTPClient.getInstance().isRegistrationComplete()) {
							Intent intent = new Intent(context,
									VipSignupActivity.class);
							context.startActivity(intent);
						} else if (!HTTPClient.getInstance().isEmailConfirmed()) {
							Intent intent = new Intent(context,
									ConfirmSignupActivity.class);
							context.startActivity(intent);
							dialog.dismiss();
						}
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public void showMenu(View sender) {
		openOptionsMenu();
	}

	public void showHelp(View sender) {
		String pathForHelpFile = "file:///android_asset/help/{lang}/help.html";
		Intent helpIntent = new Intent(this, WebViewActivity.class);
		helpIntent.putExtra(pathForHelpFile, true);
		startActivity(helpIntent);
	}

	public void showTournaments(View sender) {
		final Intent i = new Intent(MainHallActivity.this,
				TournamentsListActivity.class);
		startActivity(i);
	}

	/**
	 * Passes the tournament the client is currently in. It may be null if the client has left it
	 * since the menu was built.
	 */
	public void showTournament(View sender) {
		final Intent i = new Intent(MainHallActivity.this, TournamentDetailsActivity.class);
		i.putExtra("tournament", TCPClient.getSharedClient().getTournament());
		startActivity(i);
	}

	/**
	 * True until the static visible duration reaches 20000 ms. It is shared by all instances of
	 * this activity.
	 */
	public boolean shouldDisplayBuyTicketsBanner() {
		return buyTicketsBannerVisibleDuration < BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION;
	}

	@Override
	public void adClicked() {
	}

	@Override
	public void adClosed(Ad arg0, boolean arg1) {
	}

	/**
	 * Marks the adsdk banner as loaded and re-picks the banner, so it replaces whatever was
	 * filling the slot.
	 */
	@Override
	public void adLoadSucceeded(Ad arg0) {
		Log.d("MobFox banner loaded");
		
		mobFoxBannerAvailable = true;
		mobFoxBannerNotAvailable = false;
		
		showAppropriateBanner();
	}

	@Override
	public void adShown(Ad arg0, boolean arg1) {
	}

	/**
	 * Marks the adsdk banner as unavailable and re-picks the banner. This is what allows the
	 * Google banner, or the earlier buy-tickets banner, to fill the slot.
	 */
	@Override
	public void noAdFound() {
		Log.d("MobFox banner is unavailable");

		mobFoxBannerAvailable = false;
		mobFoxBannerNotAvailable = true;
		
		showAppropriateBanner();
	}

	/**
	 * Fetches the tournament list for this game off the UI thread. Any request exception yields a
	 * null result. onPostExecute runs on the UI thread and updates the banner in every case.
	 */
	private class GetNextTournamentTask
			extends
			AsyncTask<Void, Void, Map<String, String>>{

		@Override
		protected Map<String, String> doInBackground(Void... x) {
			Map<String, String> result = null;

			try {
				HashMap<String, String> requestParams = new HashMap<String, String>();

				requestParams.put("gameid",
						Integer.toString(Game.getInstance().getGameId()));

				result = ApiWrapper.requestAction("tourneys", requestParams);
			} catch (Exception ex) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);

			try {
				ArrayList<Tournament> tournaments = new ArrayList<Tournament>();

				// The "P" entry holds the tournaments as a JSON array string. A null result or bad
				// JSON lands in the catch and clears nextTournament.
				String arrayStr = result.get("P");
				JSONArray array = new JSONArray(arrayStr);
				for (int i = 0; i < array.length(); ++i) {
					JSONObject obj = array.getJSONObject(i);

					Tournament t = new Tournament(obj);
					if (t.getStatus() == Tournament.Status.PENDING) {
						tournaments.add(t);
					}
				}

				// Only pending tournaments are kept. After sorting by Tournament's natural order,
				// only the first one is considered.
				Collections.sort(tournaments);

				// Only a pending tournament starting within 15 minutes is advertised.
				nextTournament = null;
				if (tournaments.size() > 0) {
					Tournament first = tournaments.get(0);
					int seconds = first.getSecondsUntilStart();
					// The start must be strictly between 0 and 900 seconds away. Example: 600 s is
					// shown, while 0 s or 900 s leaves no tournament.
					if (seconds > 0 && seconds < 900) {
						nextTournament = tournaments.get(0);
					}
				}
			} catch (Exception ex) {
				if (Log.LOG_ENABLED) {
					ex.printStackTrace();
				}
				nextTournament = null;
			}
			// The banner is updated even after a failure, so a stale tournament never stays on
			// screen.
			tournamentBanner.setTournament(nextTournament);
			showAppropriateBanner();
		}

	};

	/**
	 * Hides every banner, then shows at most one, in this order. First, the tournament banner when
	 * it holds a tournament. Next, for a non-money current player, the buy-tickets banner until
	 * its 20 s budget is spent. Then the adsdk banner once loaded, then the Google banner after
	 * the adsdk reports none and AdMob is enabled. Last, the buy-tickets banner again if it was
	 * visible before the call. Money players and a missing player get no banner.
	 */
	private void showAppropriateBanner() {
		// Captured before hiding everything, for the last fallback.
		boolean syvaVexBannerWasVisible = syvaVexBanner.getVisibility() == View.VISIBLE;
		
		tournamentBanner.setVisibility(View.GONE);
		syvaVexBanner.setVisibility(View.GONE);
		
		if (mobFoxBanner != null) {
			mobFoxBanner.setVisibility(View.GONE);
		}
		
		if (googleBanner != null) {
			googleBanner.setVisibility(View.GONE);
		}
		
		if (tournamentBanner.getTournament() != null) {
			tournamentBanner.setVisibility(View.VISIBLE);
		} else {
			Player currentPlayer = TCPClient.getSharedClient().getDataProvider()
					.getCurrentPlayer();
			if (currentPlayer != null && !currentPlayer.isMoneyPlayer()) {
				if (shouldDisplayBuyTicketsBanner()) {
					syvaVexBanner.setVisibility(View.VISIBLE);
					// Resetting the timestamp keeps time spent hidden out of the count, because
					// the first check after showing adds nothing.
					lastBuyTicektsBannerCheck = 0;
					handler.post(checkBuyTicketsBanner);
				} else {
					// Created once and appended to the root layout. It loads on its own, and this
					// activity's ad callbacks re-run this method once the outcome is known.
					if (mobFoxBanner ==  null) {
						mobFoxBanner = new com.adsdk.sdk.banner.AdView(
								this, "http://my.mobfox.com/request.php",
								getString(R.string.mobfox_id), false, true);
						mobFoxBanner.setAdListener(this);
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						rootElement.addView(mobFoxBanner, params);
					}

					if (mobFoxBannerAvailable) {
						mobFoxBanner.setVisibility(View.VISIBLE);
					} else if (BaseApplication.getInstance().isAdMobEnabled()
							&& mobFoxBannerNotAvailable) {
						// Created lazily, added hidden and told to load, then made visible right
						// away.
						if (googleBanner == null) {
							googleBanner = new AdView(this,
									AdSize.SMART_BANNER, getString(R.string.addmob_id));
							googleBanner.setVisibility(View.GONE);
							rootElement.addView(googleBanner);
							googleBanner.loadAd(new AdRequest());
						}
						
						googleBanner.setVisibility(View.VISIBLE);
					} else if (syvaVexBannerWasVisible) {
						syvaVexBanner.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Presents tables, one divider and players as a single flat list. Positions 0 to t-1 are
	 * tables, position t is the divider, and later positions are players. Example: with 3 tables
	 * and 2 players, getCount is 6, position 3 is the divider and position 5 maps to
	 * players.get(1).
	 */
	public class Adapter extends BaseAdapter {

		private static final int CELL_TYPE_TABLE = 0;
		private static final int CELL_TYPE_PLAYER = 1;

		private List<BaseTable> tables;
		private List<Player> players;
		private LayoutInflater inflater;
		/**
		 * A single divider view, returned for its position every time getView is called there.
		 */
		private View delimeter;

		public Adapter(List<BaseTable> tables, List<Player> players) {
			this.tables = new ArrayList<BaseTable>(tables);
			this.players = new ArrayList<Player>(players);
			inflater = LayoutInflater.from(MainHallActivity.this);

			this.delimeter = new View(MainHallActivity.this);
			delimeter.setBackgroundColor(0xffafafaf);
			delimeter.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, DIPConvertor
							.dptopx(2)));
		}

		/**
		 * Copies before sorting, so the provider's own list is never reordered. The header's
		 * current comparator is applied on every refresh.
		 */
		public void replaceTables(List<BaseTable> data) {
			this.tables = new ArrayList<BaseTable>(data);
			Collections.sort(this.tables, tablesHeader.getComparator());
			notifyDataSetChanged();
		}

		public void replacePlayers(List<Player> data) {
			this.players = new ArrayList<Player>(data);
			Collections.sort(this.players, playersHeader.getHeader());
			notifyDataSetChanged();
		}

		/**
		 * A recycled view is cast to the row class of the requested type. The list only offers
		 * convertView from the same type, so the cast matches. The divider always gets the shared
		 * view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			View result;

			if (type == CELL_TYPE_TABLE) {
				MainHallRow row;

				if (convertView != null) {
					row = (MainHallRow) convertView;
					result = row;
				} else {
					row = (MainHallRow) inflater.inflate(R.layout.mainhall_row,
							parent, false);
					result = row;
				}
				BaseTable tableRow = (BaseTable) getItem(position);
				row.setRowItem(tableRow);
			} else if (type == CELL_TYPE_PLAYER) {
				PlayerTableRow row;

				if (convertView != null) {
					row = (PlayerTableRow) convertView;
					result = row;
				} else {
					row = (PlayerTableRow) inflater.inflate(
							R.layout.chat_players_table_row_2, parent, false);
					result = row;
				}

				Player player = (Player) getItem(position);
				row.setItem(player);
			} else if (type == -1) {
				result = delimeter;
			} else {
				throw new RuntimeException("Unknown cell type: " + type);
			}

			return result;
		}

		@Override
		public int getCount() {
			// The + 1 accounts for the divider row, which exists even when both lists are empty.
			return tables.size() + 1 + players.size();
		}

		// Tables come first, then one delimiter row, then players.
		@Override
		public Object getItem(int position) {
			if (position == tables.size()) {
				return null;
			}
			if (position < tables.size()) {
				return tables.get(position);
			}

			return players.get(position - 1 - tables.size());
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list never recycles the divider
			// into other rows. That is why getViewTypeCount counts only the table and player
			// types.
			if (position == tables.size()) {
				return -1;
			}
			return position < tables.size() ? CELL_TYPE_TABLE
					: CELL_TYPE_PLAYER;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Example with 3 tables: first visible positions 0 to 2 give section 0, and the divider at
		 * 3 or any player gives 1. With no tables it always returns 0, so the tables header stays
		 * shown.
		 */
		public int getSectionIndex(int firstVisibleItem) {
			if (tables.size() == 0 || firstVisibleItem < tables.size()) {
				return 0;
			} else {
				return 1;
			}
		}

	}
}
