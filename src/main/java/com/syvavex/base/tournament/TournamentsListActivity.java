/*
 * Shows the current player's name, rating, avatar and account balance above a list of tournaments
 * for the current game, grouped into pending, started and finished sections. Each section has a
 * header row. refresh fetches the "tourneys" action on a background thread, parses the "S", "F"
 * and "P" JSON arrays into Tournament objects, sorts them and hands them to the inner Adapter,
 * which splits them by status. Between onResume and onPause the activity listens for player
 * changes and reposts a one-second timer that updates the clock and the countdowns in visible
 * cells. Tapping a tournament opens its details, and the header labels and options menu lead to
 * account, balance, ticket and help screens depending on registration state.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.BuyTicketsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.SignatureActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentsListActivity extends BaseActivity
{
    /**
     * Static, so every instance shares one formatter; it is built once from the app's locale
     * string resource and the device's default time zone when the class is first loaded.
     */
    private static SimpleDateFormat dateFormat;

    static
    {
        String locale = BaseApplication.getInstance().getString(R.string.locale);
        dateFormat = new SimpleDateFormat("MMM dd, h:mma", new Locale(locale));
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    private TextView userNameLabel;
    private TextView ticketLabel;
    private TextView timeView;
    private Button refreshButton;
    private ProgressBar refreshProgress;
    private ListView listView;

    private Adapter adapter;
    /**
     * Bound to the main looper, so the timer Runnable posted here always runs on the UI thread,
     * where it may touch views.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tournaments_list_activity);
        userNameLabel = (TextView)findViewById(R.id.userNameLabel);
        ticketLabel = (TextView)findViewById(R.id.ticketLabel);
        timeView = (TextView)findViewById(R.id.timeView);
        refreshButton = (Button)findViewById(R.id.refreshButton);
        refreshProgress = (ProgressBar)findViewById(R.id.refreshProgress);
        listView = (ListView)findViewById(R.id.listView);

        adapter = new Adapter();
        listView.setAdapter(adapter);

        // Registered users go to account management; anyone else is sent to the VIP signup screen
        // instead.
        userNameLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent intent = new Intent(TournamentsListActivity.this, ManageAccountActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(TournamentsListActivity.this, VipSignupActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The balance screen needs both a confirmed email and complete registration; if either is
        // missing, the shared full-registration dialog is shown.
        ticketLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete() ){
                    Intent intent = new Intent(TournamentsListActivity.this, BalanceActivity.class);
                    startActivity(intent);
                }else {
                    MainHallActivity.showFullRegistrationRequaredDialog(TournamentsListActivity.this);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are disabled through Adapter.isEnabled, so only tournament rows
                // reach this listener and the cast holds.
                Tournament tournament = (Tournament)adapter.getItem(position);

                Intent i = new Intent(TournamentsListActivity.this, TournamentDetailsActivity.class);
                i.putExtra("tournament", tournament);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the listener is held only while the activity is
        // in the foreground; calling it right away fills the header from the player already known.
        TCPClient.getSharedClient().getDataProvider().setOnCurrentPlayerChangeListener(currentPlayerChangeListener);
        currentPlayerChangeListener.onCurrentPlayerChange();
        // Fetches the list on every resume, so data restored from saved state is replaced once the
        // request finishes.
        refresh(null);
        refreshCurrentTime();

        // Track time
        mainLoopHandler.postDelayed(refreshTimers, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCPClient.getSharedClient().getDataProvider().removeOnCurrentPlayerChangeListener(currentPlayerChangeListener);
        mainLoopHandler.removeCallbacks(refreshTimers);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's three section lists are saved as separate Serializable ArrayLists so the
        // list can be shown again at once after recreation.
        outState.putSerializable("finishedTournaments", adapter.finishedTournaments);
        outState.putSerializable("pendingTournaments", adapter.pendingTournaments);
        outState.putSerializable("startedTournaments", adapter.startedTournaments);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume, so the restored sections are displayed until the fresh request in
        // refresh replaces them.
        adapter.finishedTournaments = (ArrayList<Tournament>)savedInstanceState.getSerializable("finishedTournaments");
        adapter.pendingTournaments = (ArrayList<Tournament>)savedInstanceState.getSerializable("pendingTournaments");
        adapter.startedTournaments = (ArrayList<Tournament>)savedInstanceState.getSerializable("startedTournaments");
        adapter.notifyDataSetInvalidated();
    }

    private void refreshCurrentTime() {
        // The label text and the formatted time are on two lines, for example "<label>\nJan 05,
        // 3:07PM" with the pattern above.
        timeView.setText(getString(R.string.tournaments_current_time) + "\n" + dateFormat.format(new Date()));
    }

    private DataProvider.OnCurrentPlayerChangeListener currentPlayerChangeListener = new DataProvider.OnCurrentPlayerChangeListener() {

        @Override
        public void onCurrentPlayerChange() {
            // Does nothing when there is no current player yet, leaving the labels as they were.
            Player player = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
            if (player != null) {
                Bitmap userAvatar = player.getAvatar(Player.AvatarSize.BIG);

                userNameLabel.setText(player.getName() + "\n" + player.getRating());
                // A player without a big avatar has any earlier drawable cleared, so a previous
                // player's picture does not stay on the label.
                if (userAvatar == null) {
                    userNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }else {
                    BitmapDrawable d = new BitmapDrawable(getResources(), userAvatar);
                    userNameLabel.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                }
                // Shows the account value as produced by Float.toString, for example 12.5 becomes
                // "12.5".
                ticketLabel.setText(Float.toString(player.getAccount()));
            }
        }
    };

    /**
     * Takes a View so it can be wired as the refresh button's click handler; onResume passes null.
     */
    public void refresh(View v) {
        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                // The spinner takes the refresh button's place while the request is running, which
                // keeps the button hidden until onPostExecute runs.
                refreshProgress.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Map<String, String> doInBackground(Void... args) {
                // Any exception during the request is turned into a null result so that
                // onPostExecute reports the failure on the UI thread.
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("gameid", Integer.toString(Game.getInstance().getGameId()));
                    return ApiWrapper.requestAction("tourneys", params);
                }catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // The button comes back whether the request succeeded or failed.
                refreshProgress.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                try {
                    ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
                    // The response holds one JSON array string per key; all three are merged into
                    // one list before sorting. A null result, a missing key or bad JSON throws
                    // here and goes to the catch below.
                    for (String key : new String[]{"S", "F", "P"}) {
                        String arrayStr = result.get(key);
                        JSONArray array = new JSONArray(arrayStr);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            tournaments.add(new Tournament(obj));
                        }
                    }
                    // Sorting before setTournaments means each section keeps this order, since the
                    // adapter appends in list order when it splits by status.
                    Collections.sort(tournaments);
                    Log.d("Tournaments recieved: " + tournaments.size());
                    adapter.setTournaments(tournaments);
                }catch (Exception e) {
                    // The error dialog is shown only when this activity is still the current one,
                    // so a reply arriving after the user moved on does not pop up over another
                    // screen.
                    if (getCurrentActivity() == TournamentsListActivity.this) {
                        MessageBox.show(TournamentsListActivity.this, R.string.error, R.string.try_again);
                    }
                    if (Log.LOG_ENABLED) e.printStackTrace();
                }
            }
        }.execute();
    }

    private Runnable refreshTimers = new Runnable() {

        @Override
        public void run() {
            // Only the rows currently laid out are visited; off-screen rows get fresh values when
            // getView binds them again.
            for (int i = 0; i < listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                if (v instanceof TournamentCell) {
                    ((TournamentCell)v).refreshTime();
                }
            }
            refreshCurrentTime();
            // Schedules the next tick one second later, which keeps the loop going until onPause
            // removes it.
            mainLoopHandler.postDelayed(refreshTimers, 1000);
        }
    };

    /**
     * Item ids are offsets from Menu.FIRST so they stay distinct and can be matched in
     * onMenuItemSelected.
     */
    public static final int MENU_TICKET = Menu.FIRST;
    public static final int MENU_ACCOUNT = Menu.FIRST + 1;
    public static final int MENU_HELP = Menu.FIRST + 2;
    public static final int MENU_ACC = Menu.FIRST + 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_TICKET, Menu.NONE, getString(R.string.menu_buy_tickets)).setIcon(R.drawable.menu_buy_tickets);
        menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, getString(R.string.menu_manage_account)).setIcon(R.drawable.menu_manage_account);
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help);
        // The extra item is added only when the game id is 4.
        if (Game.getInstance().getGameId() == 4) {
            menu.add(Menu.NONE, MENU_ACC, Menu.NONE, getString(R.string.menu_acc));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_TICKET:
            buyTickets(this);
            break;
        case MENU_ACCOUNT:
            // Same routing as the user name label: registered users go to account management,
            // others to VIP signup.
            if (HTTPClient.getInstance().isRegistrationComplete()) {
                Intent intent = new Intent(this, ManageAccountActivity.class);
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, VipSignupActivity.class);
                startActivity(intent);
            }
            break;
        case MENU_HELP:
            Intent helpIntent = new Intent(this, WebViewActivity.class);
            // The intent is sent to WebViewActivity with the asset path as the extra's key and
            // true as its value.
            helpIntent.putExtra("file:///android_asset/help/{lang}/help.html", true); 
            startActivity(helpIntent);
            break;
        case MENU_ACC:
            TCPClient client = TCPClient.getSharedClient();
            // Connects the shared TCP client to a tournament built from a fixed host and port,
            // then opens TabBarActivity; the clear-top and single-top flags reuse an existing
            // instance instead of stacking a new one.
            client.connectToTournament(new Tournament("203.0.113.55", 15048));
            Intent i = new Intent(this, TabBarActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Static so other screens can reuse the same flow with their own Context. Full registration is
     * checked first; after that, users who still need a signature are sent to the signature screen
     * before they can buy tickets.
     */
    public static void buyTickets(Context context) {
        HTTPClient client = HTTPClient.getInstance();
        if (client.isEmailConfirmed() && client.isRegistrationComplete()){
            if (client.needsSignature()) {
                Intent i = new Intent(context, SignatureActivity.class);
                context.startActivity(i);
            }else {
                Intent i = new Intent(context, BuyTicketsActivity.class);
                context.startActivity(i);
            }
        }else {
            MainHallActivity.showFullRegistrationRequaredDialog(context);
        }
    }

    /**
     * Lays the rows out as up to three sections in the order pending, started, finished. Each
     * non-empty section has a header row followed by its tournaments, and empty sections take no
     * rows at all.
     */
    private class Adapter extends BaseAdapter {
        private ArrayList<Tournament> pendingTournaments = new ArrayList<Tournament>();
        private ArrayList<Tournament> startedTournaments = new ArrayList<Tournament>();
        private ArrayList<Tournament> finishedTournaments = new ArrayList<Tournament>();

        /**
         * Clears the three lists before filling them, so each call replaces the data instead of
         * adding to it. A tournament whose status is none of the three cases is dropped.
         */
        public void setTournaments(List<Tournament> tournaments) {
            pendingTournaments.clear();
            startedTournaments.clear();
            finishedTournaments.clear();

            for (Tournament tournament : tournaments) {
                switch (tournament.getStatus()) {
                case STARTED:
                    startedTournaments.add(tournament);
                    break;
                case PENDING:
                    pendingTournaments.add(tournament);
                    break;
                case FINISHED:
                    finishedTournaments.add(tournament);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Used only for header rows. With 2 pending and 2 started tournaments, the started header
         * is at position 3: 3 <= 2 fails and 3 <= 4 holds, so STARTED is returned; the finished
         * header at 6 falls through to FINISHED.
         */
        public Tournament.Status getStatusForPosition(int position) {
            if (pendingTournaments.size() > 0 && position <= pendingTournaments.size()) {
                return Tournament.Status.PENDING;
            }else if (startedTournaments.size() > 0 && position <= pendingTournaments.size() + startedTournaments.size()) {
                return Tournament.Status.STARTED;
            }else {
                return Tournament.Status.FINISHED;
            }
        }

        @Override
        public int getCount() {
            // Each non-empty section adds its size plus one header row; for example 2 pending, 0
            // started and 3 finished give 3 + 4 = 7 rows.
            int result = 0;
            if (pendingTournaments.size() > 0) {
                result += pendingTournaments.size() + 1;
            }
            if (startedTournaments.size() > 0) {
                result += startedTournaments.size() + 1;
            }
            if (finishedTournaments.size() > 0) {
                result += finishedTournaments.size() + 1;
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            // Returns null for header rows and the Tournament for data rows. The position is
            // reduced section by section, one for each header and then the section's size. For
            // example, with 2 pending and 1 started, position 4 becomes 3, then 1 after the
            // pending section, then 0, giving startedTournaments.get(0); position 3 reaches 0 at
            // the started header and returns null.
            if (position != 0) {
                if (pendingTournaments.size() > 0) {
                    position --;
                    if (position < pendingTournaments.size()) {
                        result = pendingTournaments.get(position);
                        return result;
                    }else {
                        position -= pendingTournaments.size();
                    }
                }
                if (position != 0) {
                    if (startedTournaments.size() > 0) {
                        position--;
                        if (position < startedTournaments.size()) {
                            result = startedTournaments.get(position);
                            return result; 
                        }else {
                            position -= startedTournaments.size();
                        }
                    }
                    if (position != 0) {
                        if (finishedTournaments.size() > 0) {
                            position--;
                            if (position < finishedTournaments.size()) {
                                result = finishedTournaments.get(position);
                            }else {
                                position -= finishedTournaments.size();
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener looks the tournament up by position
            // instead of by id.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are null, so they are disabled and cannot be clicked.
            return (getItem(position) instanceof Tournament);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Needed so that ListView asks isEnabled for each row and does not treat headers as
            // clickable.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // Headers are type 1 and tournament cells type 0; together with getViewTypeCount,
            // ListView passes back only a recycled view of the same type, which is what makes the
            // casts in getView hold.
            return item == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            View result;
            if (item == null) {
                // A recycled convertView is reused and rebound; a new one is inflated without
                // attaching to the parent, since ListView adds it itself.
                TournamentHeader header = (TournamentHeader)convertView;
                if (header == null) {
                    header = (TournamentHeader)getLayoutInflater().inflate(R.layout.tournament_header, parent, false);
                }
                header.setStatus(getStatusForPosition(position));
                result = header;
            }else {
                TournamentCell cell = (TournamentCell)convertView;
                if (cell == null) {
                    cell = (TournamentCell)getLayoutInflater().inflate(R.layout.tournament_cell, parent, false);
                }
                cell.setTournament((Tournament)item);
                result = cell;
            }
            return result;
        }
    }
}
