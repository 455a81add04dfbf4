/*
 * Modal dialog urging the player to buy tickets, whose close button stays disabled during a
 * countdown after it appears. onBannerPositionReached decides whether to show it over the current
 * activity. show starts a countdown that ticks once a second on the main thread. Tapping either
 * the banner image or the buy button opens the ticket purchase and dismisses the dialog.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

public class BuyTicketsBanner extends AlertDialog
{
	/**
	 * Number of seconds the close button stays disabled.
	 */
	private static final int WAIT_TIME_SECONDS = 5; 
	
	/**
	 * One handler shared by all banners and bound to the main looper, so countdown ticks touch the
	 * button on the UI thread.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	protected BuyTicketsBanner(Context context)
	{
		super(context);
		// Neither the back key nor a tap outside closes the banner, so only its buttons can
		// dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static void onBannerPositionReached()
	{
		DataProvider dp = TCPClient.getSharedClient().getDataProvider();
		Player me = dp.getCurrentPlayer();
		if (me != null && !me.isMoneyPlayer())
		{
			int gamesPlayed = me.getStatistics().nGames;
			// Shown only from the fifth game on and only on odd game counts: at 5, 7 and 9 games
			// it appears, at 6 and 8 it does not.
			if (gamesPlayed >= 5 && gamesPlayed % 2 == 1)
			{
				Context context = BaseActivity.getCurrentActivity();
				if (context != null)
				{
					BuyTicketsBanner banner = new BuyTicketsBanner(context);
					banner.show();
				}
			}
		}
	}
	
	public static void show(Context context)
	{
		BuyTicketsBanner banner = new BuyTicketsBanner(context);
		banner.show();
	}
	
	private Button cancelButton;
	private Button buyTicketsButton;
	private int secondsUntilUserCanCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ViewGroup group = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.buy_tickets_banner, null);
		
		ImageView bannerView = (ImageView) group.findViewById(R.id.bannerView);
		cancelButton = (Button) group.findViewById(R.id.cancelButton);
		buyTicketsButton = (Button) group.findViewById(R.id.buyTicketsButton);
		
		View.OnClickListener buyListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainHallActivity.buyTickets(getContext());
				dismiss();
			}
		};
		
		bannerView.setOnClickListener(buyListener);
		buyTicketsButton.setOnClickListener(buyListener);
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		setContentView(group);
	}
	
	@Override
	public void show()
	{
		// super.show() creates the dialog and runs onCreate the first time, so cancelButton is
		// bound before refreshCancelButton uses it.
		super.show();
		
		secondsUntilUserCanCancel = WAIT_TIME_SECONDS;
		refreshCancelButton();
		
		// Count down once a second until the user may close the banner
		mainLoopHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				secondsUntilUserCanCancel--;
				
				refreshCancelButton();
				
				// Reposts itself until the count reaches zero. Starting at 5, ticks at 1 to 5
				// seconds give 4, 3, 2, 1 and 0, and the fifth tick stops the loop and enables
				// Close.
				if (secondsUntilUserCanCancel > 0)
					mainLoopHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}
	
	private void refreshCancelButton()
	{
		if (secondsUntilUserCanCancel == 0)
		{
			cancelButton.setText(R.string.MB_CLOSE);
			cancelButton.setEnabled(true);
		}
		else
		{
			// Shows the wait text with the remaining seconds, using the singular word when one
			// second is left.
			cancelButton.setText(String.format("%s %d %s",
					getContext().getString(R.string.wait_2),
					secondsUntilUserCanCancel,
					secondsUntilUserCanCancel == 1 ? getContext().getString(R.string.second) : getContext().getString(R.string.seconds)));
			cancelButton.setEnabled(false);
		}
	}
}
