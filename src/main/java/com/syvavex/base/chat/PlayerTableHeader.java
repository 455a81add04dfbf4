/*
 * Header above the player list whose four column labels sort that list when clicked. Each label
 * carries its comparator as its view tag. One shared click listener flips a single direction flag,
 * uses that comparator or its reverse, sorts the adapter and tells registered listeners. getHeader
 * returns the comparator now in use, which starts as ascending by name.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

public class PlayerTableHeader extends LinearLayout implements SortedTable.ISortedTable<Player>  {

    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView playerStatusHeader;
    TextView playerTableIdHeader;
    ChatActivity.ChatPlayerAdapter adapter;


    public PlayerTableHeader(Context context) {
        super(context, null);
    }

    public PlayerTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One direction flag for all columns: it starts true, so the first click gives ascending
     * order, and each later click flips it even on another column (name ascending, then rating
     * descending, and so on).
     */
    boolean reverse = true;

    @Override
    public void setAdapter(Adapter adapter) {
        // Accepts only a ChatPlayerAdapter; any other adapter type throws ClassCastException here.
        this.adapter = (ChatActivity.ChatPlayerAdapter)adapter;
    }

    @Override
    protected void onFinishInflate() {
        playerNameHeader = (TextView)findViewById(R.id.player_name_header);
        playerRateHeader = (TextView)findViewById(R.id.player_rate_header);
        playerStatusHeader = (TextView)findViewById(R.id.player_status_header);
        playerTableIdHeader = (TextView)findViewById(R.id.player_table_id_header);

        // For the German locale the rating header font is set to 10dp, converted to pixels.
        if(BaseApplication.getInstance().getString(R.string.locale).equals("de")) {
            playerRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DIPConvertor.dptopx(10));
        }

        playerNameHeader.setOnClickListener(this.headerListener);
        playerNameHeader.setTag(nameComparator);

        playerRateHeader.setOnClickListener(this.headerListener);
        playerRateHeader.setTag(ratingComparator);

        playerStatusHeader.setOnClickListener(this.headerListener);
        playerStatusHeader.setTag(statusComparator);

        playerTableIdHeader.setOnClickListener(this.headerListener);
        playerTableIdHeader.setTag(tableIdComparator);
    }

    private final OnClickListener headerListener = new android.view.View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            reverse = !reverse;
            if(!reverse) {
                comparator = (Comparator<Player>) view.getTag();
            } else {
                comparator = new ReverseComparator<Player>((Comparator<Player>) view.getTag());
            }

            if(adapter != null) {
                adapter.sort(comparator);
            }

            for (OnComparatorChangedListener l : listeners)
                l.onComparatorChanged();
        }
    };

    /**
     * Null players sort first, then money players before the others, then names compared without
     * case.
     */
    public Comparator<Player> nameComparator = new Comparator<Player>()
    {
        public int compare(Player p1, Player p2)
        {
            if(p1 == null && p2 != null) {
                return -1;
            }
            if(p1 != null && p2 == null) {
                return 1;
            }
            if(p1.isMoneyPlayer() && !p2.isMoneyPlayer()) {
                return -1;
            } else {
                if(!p1.isMoneyPlayer() && p2.isMoneyPlayer()) {
                    return 1;
                } else {
                    return p1.getName().compareToIgnoreCase(p2.getName());
                }
            }
        }
    };

    /**
     * Ascending by rating through subtraction; a null player counts as equal to anything.
     */
    public Comparator<Player> ratingComparator = new Comparator<Player>()
    {
        public int compare(Player p1, Player p2)
        {
            if(p1 == null || p2 == null) {
                return  0;
            }
            return p1.getRating() - p2.getRating();
        }
    };

    public Comparator<Player> statusComparator = new Comparator<Player>()
    {
        public int compare(Player p1, Player p2)
        {
            if(p1 == null || p2 == null) {
                return  0;
            }
            return p1.getStatus().compareTo(p2.getStatus());
        }
    };

    /**
     * Table numbers are strings parsed as ints, and a player with no table counts as 0, so players
     * not at a table sort before those at table 1 and up. A table number that is not numeric makes
     * parseInt throw.
     */
    public Comparator<Player> tableIdComparator = new Comparator<Player>()
    {
        public int compare(Player p1, Player p2)
        {
            if(p1 == null || p2 == null) {
                return  0;
            }
            String tid1 = "0";
            String tid2 = "0";
            if(p1.getTable() != null) {
                tid1 = p1.getTable().getTableNumber();
            }
            if(p2.getTable() != null) {
                tid2 = p2.getTable().getTableNumber();
            }
            return Integer.parseInt(tid1) - Integer.parseInt(tid2);
        }
    };

    @Override
    public Comparator<Player> getHeader() {
        return comparator;
    }

    /**
     * Told after every re-sort, so views that depend on the order can follow getHeader().
     */
    private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<OnComparatorChangedListener>();
    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Field initializers run in text order. This must stay below nameComparator or it would start as
     * null.
     */
    Comparator<Player> comparator = nameComparator;

}
