/*
 * Shows the result title and message in a full-screen dialog with a five-second countdown; back
 * presses are ignored and the close button appears only after the countdown. Tapping the banner
 * image opens ticket purchase. The ad area first adds a com.adsdk banner that stays hidden until
 * it loads; if that banner reports no ad and AdMob is enabled, a Google banner is added instead.
 * The ad listener callbacks set two flags and run showAppropriateBanner again.
 */
package com.syvavex.base.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenberel.utils.Log;

/**
 * Activity показывающий юезру результаты партии
 */
public class ResultsActivity extends AlertDialog implements AdListener {
	/**
	 * Countdown length in milliseconds, 5000.
	 */
	private static final long DURATION = 5 * 1000;
	private ViewGroup rootView;
	private ImageView bannerView;
	private ViewGroup bannerContainer;
	private TextView messageView;
	private TextView titleView;
	private String message;
	private String title;
	private TextView countdownView;
	/**
	 * Static, so every instance shares one Handler bound to the looper of the thread that first
	 * loads this class.
	 */
	private static Handler mainLoopHandler = new Handler();
	/**
	 * Not reset in onStart, so a dialog started again continues the remaining time.
	 */
	private long timeLeft = DURATION;
	private Button closeButton;

	public ResultsActivity(Context context, String title, String message) {
		super(context, R.style.Dialog_Fullscreen);
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.free_game_results_activity, null);
		titleView = (TextView) rootView.findViewById(R.id.titleView);
		messageView = (TextView) rootView.findViewById(R.id.messageView);
		bannerView = (ImageView) rootView.findViewById(R.id.bannerView);
		bannerContainer = (ViewGroup) rootView.findViewById(R.id.bannerContainer);
		countdownView = (TextView) rootView.findViewById(R.id.countdown);
		closeButton = (Button) rootView.findViewById(R.id.closeButton);
		setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		titleView.setText(title);
		messageView.setText(message);
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainHallActivity.buyTickets(getContext());
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		showAppropriateBanner();
	}

	private long lastCheck;
	private Runnable checkTimeLeft = new Runnable() {
		@Override
		public void run() {
			// lastCheck is 0 on the first run after onStart, so no time is subtracted then, and
			// time spent stopped is not counted.
			if (lastCheck != 0) {
				timeLeft -= System.currentTimeMillis() - lastCheck;
			}

			// Polls every 200 ms while time remains; once timeLeft is not positive, this run is
			// the last.
			if (timeLeft > 0) {
				mainLoopHandler.postDelayed(checkTimeLeft, 200);
			}

			// Rounds up: 4100 ms shows 5 seconds, and any value above -1000 ms and up to 0 gives
			// 0, which swaps the countdown for the close button.
			int timeLeftSec = (int) FloatMath.ceil(timeLeft / 1000f);
			if (timeLeftSec == 0) {
				countdownView.setVisibility(View.INVISIBLE);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				String formatted = String.format(getContext().getString(R.string.countdown_ticking), timeLeftSec);
				countdownView.setText(formatted);
			}

			lastCheck = System.currentTimeMillis();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		lastCheck = 0;
		mainLoopHandler.post(checkTimeLeft);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mainLoopHandler.removeCallbacks(checkTimeLeft);
	}

	@Override
	public void onBackPressed() {
		// Back only closes the dialog after the countdown has run out.
		if (timeLeft <= 0) {
			super.onBackPressed();
		}
	}

	@Override
	public void adClicked() {
	}

	@Override
	public void adClosed(Ad ad, boolean arg1) {
	}

	@Override
	public void adLoadSucceeded(Ad ad) {
		Log.d("MobFox banner loaded");
		// Two flags are kept because both false means the com.adsdk banner has not answered yet.
		mobFoxBannerAvailable = true;
		mobFoxBannerNotAvailable = false;
		showAppropriateBanner();
	}

	@Override
	public void adShown(Ad ad, boolean arg1) {
	}

	@Override
	public void noAdFound() {
		Log.d("MobFox banner is unavailable");
		mobFoxBannerAvailable = false;
		mobFoxBannerNotAvailable = true;
		showAppropriateBanner();
	}

	private com.adsdk.sdk.banner.AdView mobFoxBanner;
	private boolean mobFoxBannerAvailable;
	private boolean mobFoxBannerNotAvailable;
	private AdView googleBanner;

	private void showAppropriateBanner() {
		// The com.adsdk banner is created and added once, centred and invisible until a load
		// succeeds.
		if (mobFoxBanner == null) {
			mobFoxBanner = new com.adsdk.sdk.banner.AdView(getContext(), "http://my.mobfox.com/request.php",
					getContext().getString(R.string.mobfox_id), false, true);
			mobFoxBanner.setAdListener(this);
			mobFoxBanner.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			bannerContainer.addView(mobFoxBanner, params);
		}
		if (mobFoxBannerAvailable) {
			mobFoxBanner.setVisibility(View.VISIBLE);
		} else if (BaseApplication.getInstance().isAdMobEnabled() && mobFoxBannerNotAvailable) {
			Activity currentActivity = BaseActivity.getCurrentActivity();
			// Needs a current Activity; if there is none, no Google banner is made on this call.
			if (googleBanner == null && currentActivity != null) {
				googleBanner = new AdView(currentActivity, AdSize.SMART_BANNER, getContext().getString(R.string.addmob_id));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				bannerContainer.addView(googleBanner, params);
				googleBanner.loadAd(new AdRequest());
			}
		}
	}
}
