/*
 * Fills a lobby row from a Tournament with the start time, name, entry fee and a countdown.
 * Depending on status, it also shows either a calculator button or the first and second prizes.
 * setTournament writes all the fields, while refreshTime updates only the countdown. The
 * calculator button opens TournamentCalculatorActivity with the current tournament. The view
 * references are looked up in onFinishInflate, so setTournament works only on an inflated cell.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.math.BigDecimal;

/**
 * View used in tournament lobby, showing start time, name, entry fee etc.
 */
public class TournamentCell extends RelativeLayout
{
	private Tournament tournament;
	private TextView startTimeView;
	private TextView nameView;
	private TextView entryFeeView;
	private TextView calculateButton;
	private TextView firstPrizeView;
	private TextView secondPrizeView;
	private TextView startsInView;
	private ViewGroup prizesContainer;
	/**
	 * Read only by setTournament, which swaps newlines in the start time for spaces when it is
	 * set, so setSingleLine must be called before setTournament to take effect.
	 */
	private boolean singleLine;
	
	public TournamentCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
		
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
		this.startTimeView = (TextView)findViewById(R.id.startTimeView);
		this.nameView = (TextView)findViewById(R.id.nameView);
		this.entryFeeView = (TextView)findViewById(R.id.entryFeeView);
		this.calculateButton = (TextView)findViewById(R.id.calculateButton);
		this.prizesContainer = (ViewGroup)findViewById(R.id.prizesContainer);
		this.firstPrizeView = (TextView)findViewById(R.id.firstPrizeView);
		this.secondPrizeView = (TextView)findViewById(R.id.secondPrizeView);
		this.startsInView = (TextView)findViewById(R.id.startsInView);
		
		calculateButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(getContext(), TournamentCalculatorActivity.class);
				// Reads the field at click time, so the button opens the tournament most recently
				// set on this cell.
				i.putExtra(TournamentCalculatorActivity.INTENT_PARAM_TOURNAMENT, tournament);
				getContext().startActivity(i);
			}
		});
	}
	
	/**
	 * Builds the label, the value and the word Tickets, coloring only the value. For "2nd:" and
	 * 12.50 the text is "2nd: 12.50 Tickets", with "12.50" in red. toPlainString avoids exponent
	 * notation, so 1E+3 shows as 1000.
	 */
	private CharSequence textForPrize(String label, BigDecimal value)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(label).append(" ");
		int start = builder.length();
		builder.append(value.toPlainString());
		int end = builder.length();
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended at its end, so "
		// Tickets" stays uncolored.
		builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(" Tickets");
		return builder;
	}
	
	public Tournament getTournament() 
	{
		return this.tournament;
	}

	public void setTournament(Tournament tournament) 
	{
		this.tournament = tournament;
		
		// A null tournament leaves every text view showing the previous values.
		if(tournament != null)
		{
			String startTime = tournament.getStartTime();
			if(this.singleLine) startTimeView.setText(startTime.replace('\n', ' '));
			else startTimeView.setText(startTime);
			
			nameView.setText(tournament.getMobileName());
			entryFeeView.setText(tournament.getEntryFee());
			
			// A status other than these three leaves the button and prize visibility as they were
			// set for the previous tournament.
			if(tournament.getStatus() == Tournament.Status.FINISHED)
			{
				this.calculateButton.setVisibility(View.GONE);
				this.prizesContainer.setVisibility(View.VISIBLE);
				this.firstPrizeView.setText(textForPrize("1st:", tournament.getFirstPrizeValue()));
				this.secondPrizeView.setText(textForPrize("2nd:", tournament.getSecondPrizeValue()));
			}
			else if(tournament.getStatus() == Tournament.Status.STARTED)
			{
				this.calculateButton.setVisibility(View.VISIBLE);
				this.prizesContainer.setVisibility(View.GONE);
			}
			else if(tournament.getStatus() == Tournament.Status.PENDING)
			{
				this.calculateButton.setVisibility(View.VISIBLE);
				this.prizesContainer.setVisibility(View.GONE);
			}
			
			this.startsInView.setText(tournament.getStartsIn());
		}
	}
	
	/**
	 * Only the countdown changes; the other views keep what setTournament wrote.
	 */
	public void refreshTime()
	{
		if(tournament != null)
		{
			this.startsInView.setText(tournament.getStartsIn());
		}
	}
	
	public void setSingleLine(boolean singleLine) 
	{
		this.singleLine = singleLine;
	}
}
