/*
 * Header row whose column labels choose the sort order of the main-hall table list. Each label
 * carries its column comparator as its view tag. A click flips one shared reverse flag, stores
 * either that comparator or a reversed copy, and then notifies every registered listener, which
 * reads the result through getComparator. Only the two-argument constructor sets a starting order,
 * by tickets.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

class MainHallTableHeader extends LinearLayout {
	private TextView tableIdHeader;
	private TextView blackNameHeader;
	private TextView whiteNameHeader;
	private TextView blackRateHeader;
	private TextView whiteRateHeader;
	private TextView matchHeader;
	private TextView ticketsHeader;
	private Comparator<BaseTable> comparator = null;
	/**
	 * Shared by all columns and starts true, so the first click on any header gives the plain
	 * order. A following click, even on a different column, gives that column reversed.
	 */
	private boolean reverse = true;

	/**
	 * Leaves comparator null, so getComparator returns null until a header is clicked.
	 */
	public MainHallTableHeader(Context context) {
		super(context, null);
	}

	public MainHallTableHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		comparator = ticketsComparator;
	}

	private final OnClickListener headerListener = new OnClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {

			reverse = !reverse;
			
			if (!reverse) {
				// The cast is unchecked because tags are plain Objects; onFinishInflate sets each
				// header's tag to a Comparator of BaseTable.
				comparator = (Comparator<BaseTable>) v.getTag();
			} else {
				comparator = new ReverseComparator<BaseTable>((Comparator<BaseTable>) v.getTag());
			}

			// Listeners are called synchronously, in the order they were added.
			for (OnComparatorChangedListener listener : listeners) {
				listener.onComparatorChanged();
			}

		}
	};

	private Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			// Table numbers are strings parsed as integers, so text that is not a number throws
			// NumberFormatException during sorting.
			return Integer.parseInt(a.getTableNumber()) - Integer.parseInt(b.getTableNumber());
		}
	};

	private Comparator<BaseTable> whiteNameComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			return a.getWhitePlayerName().compareTo(b.getWhitePlayerName());
		}
	};

	private Comparator<BaseTable> whiteRateComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			// Ratings are compared as text, so "1500" sorts before "900".
			return a.getWhitePlayerRating().compareTo(b.getWhitePlayerRating());
		}
	};

	private Comparator<BaseTable> blackNameComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			return a.getBlackPlayerName().compareTo(b.getBlackPlayerName());
		}
	};

	private Comparator<BaseTable> blackRateComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			return a.getBlackPlayerRating().compareTo(b.getBlackPlayerRating());
		}
	};

	private Comparator<BaseTable> matchComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			return a.getMatchString().compareTo(b.getMatchString());
		}
	};

	/**
	 * Paid tables (cost not 0) come before free ones. Paid tables are ordered by cost, highest
	 * first, and free tables by tid, lowest first. For example, costs 5, 0 and 10 sort as 10, 5,
	 * then the free table. Equal non-zero costs compare as 0.
	 */
	private Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>() {

		public int compare(final BaseTable a, final BaseTable b) {
			
			if (a.getOpt().cost == 0 && b.getOpt().cost != 0) {
				return 1;
			} else if (a.getOpt().cost != 0 && b.getOpt().cost == 0) {
				return -1;
			} else if (a.getOpt().cost == 0 && b.getOpt().cost == 0) {
					return new Integer(a.getTid()).compareTo(b.getTid());
			}
			
			return new Integer(b.getOpt().cost).compareTo(a.getOpt().cost);
		}
	};

	private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<OnComparatorChangedListener>(); 
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		tableIdHeader = (TextView) findViewById(R.id.table_id_header);
		blackNameHeader = (TextView) findViewById(R.id.black_name_header);
		whiteNameHeader = (TextView) findViewById(R.id.white_name_header);
		blackRateHeader = (TextView) findViewById(R.id.black_rate_header);
		whiteRateHeader = (TextView) findViewById(R.id.white_rate_header);
		matchHeader = (TextView) findViewById(R.id.row_match_header);
		ticketsHeader = (TextView) findViewById(R.id.row_tickets_header);

		// For the German locale the two rating headers are shrunk to 10dp, converted to pixels
		// because the size is set in COMPLEX_UNIT_PX.
		if (BaseApplication.getInstance().getString(R.string.locale).equals("de")) {
			whiteRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DIPConvertor.dptopx(10));
			blackRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DIPConvertor.dptopx(10));
		}

		// Each header gets the shared listener plus its own comparator as a tag; headerListener
		// relies on that pairing.
		tableIdHeader.setOnClickListener(headerListener);
		tableIdHeader.setTag(tableIdComparator);

		blackNameHeader.setOnClickListener(headerListener);
		blackNameHeader.setTag(blackNameComparator);

		whiteNameHeader.setOnClickListener(headerListener);
		whiteNameHeader.setTag(whiteNameComparator);

		blackRateHeader.setOnClickListener(headerListener);
		blackRateHeader.setTag(blackRateComparator);

		whiteRateHeader.setOnClickListener(headerListener);
		whiteRateHeader.setTag(whiteRateComparator);

		matchHeader.setOnClickListener(headerListener);
		matchHeader.setTag(matchComparator);

		ticketsHeader.setOnClickListener(headerListener);
		ticketsHeader.setTag(ticketsComparator);
		
	}

	public Comparator<BaseTable> getComparator() {
		return comparator;
	}

	/**
	 * Duplicates are allowed, and a listener added twice is notified twice; remove takes out only
	 * the first match.
	 */
	public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
		listeners.add(listener);
	}

	public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
		listeners.remove(listener);
	}
}
