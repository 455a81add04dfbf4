package com.syvavex.base.tournament;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

/**
 * Section header of the tournaments list: the section title over the name column and the
 * captions of TournamentCell's other columns. The prize column is captioned for finished
 * tournaments only, as only their cells show prizes.
 */
public class TournamentHeader extends RelativeLayout
{
	private TextView titleName;
	private View prizeName;
	private View prizeNameDelimeter;

	public TournamentHeader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		this.titleName = (TextView)findViewById(R.id.titleName);
		this.prizeName = findViewById(R.id.prizeName);
		this.prizeNameDelimeter = findViewById(R.id.prizeNameDelimeter);
	}

	public void setStatus(Tournament.Status status)
	{
		int title;
		if (status == Tournament.Status.FINISHED)
			title = R.string.tournaments_header_title_finished;
		else if (status == Tournament.Status.STARTED)
			title = R.string.tournaments_header_title_started;
		else
			title = R.string.tournaments_header_title_pending;
		titleName.setText(title);

		// INVISIBLE rather than GONE keeps the columns where the cells have them.
		int prizeVisibility = status == Tournament.Status.FINISHED ? View.VISIBLE : View.INVISIBLE;
		prizeName.setVisibility(prizeVisibility);
		prizeNameDelimeter.setVisibility(prizeVisibility);
	}
}
