/*
 * Shows the profile of one player, found by the pid in the launching intent, together with a
 * private chat with that player. onCreate resolves the player and, if asked, the current user's
 * table, binds the views and asks the server for the player's details and lag. onResume wires the
 * mini chat and adds country, lag and table listeners, and onPause removes them again. refresh()
 * rebuilds every field from the Player and runs again on each country or lag callback. Invites and
 * chat sends are throttled by static counters that all instances share, and Join/Watch open
 * TabBarActivity only when joinTable succeeds.
 */
package com.syvavex.base.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

public class ChatPlayerInfoActivity extends BaseActivity implements DataProvider.CountryListener, DataProvider.LagListener, BaseTable.OnTableChangedListener {
    EditText loginEdit;
    EditText countryEdit;
    ImageView countryFlagImage;
    ImageView avatarImage;
    EditText totalGamesEdit;
    EditText ratingEdit;
    EditText wonEdit;
    EditText lostEdit;
    EditText drawEdit;
    EditText maxRatingEdit;
    EditText statusEdit;
    EditText tourneysEdit;
    EditText miniTourneysEdit;
    EditText ladderRankingEdit;
    EditText netDelayEdit;
    ViewGroup box;
    TextView currentlyPlayingLabel;
    Button joinButton;
    Button watchButton;
    TextView privateChatHeader;
    private MiniChatView miniChat;
    Button sendMessageButton;
    EditText messageText;
    Button inviteButton;
    /**
     * Intent key for the int pid of the player to show; when it is absent the pid is 0, and a pid
     * with no matching player closes the screen.
     */
    public static final String PLAYER_EXTRA = "PLAYER_EXTRA";
    /**
     * Boolean intent key; when true the current user's table is loaded into table, which turns on
     * the invite button and the table listener.
     */
    public static final String INTENT_EXTRA_SHOW_INVITE_BUTTON = "show_invite_button";
    private Player player;
    private BaseTable table;
    /**
     * Chat text longer than this many characters is cut to this length before it is sent.
     */
    final static int MAX_CHAT_STR_LEN = 1000;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_player_info);

        int pid =  getIntent().getIntExtra(PLAYER_EXTRA, 0);
        DataProvider p = TCPClient.getSharedClient().getDataProvider();
        this.player = p.getPlayer(pid);

        // table stays null unless the caller asks for it, and onCreate, onResume and onPause all
        // test that null to decide about the invite button and the listener.
        if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_INVITE_BUTTON, false)){
            this.table = TCPClient.getSharedClient().getDataProvider().getMyTable();
        }


        // Calling finish() inside onCreate makes Android go straight to onDestroy without calling
        // onResume, so the code that reads player there is never reached with a null player.
        if(this.player == null)
        {
            finish();
        }
        else
        {
            inviteButton = (Button) findViewById(R.id.inviteButton);
            if(table != null) {
                inviteButton.setVisibility(View.VISIBLE);
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite();
                    }
                });
            } else {
                inviteButton.setVisibility(View.GONE);
            }

            // The view fields must be bound here, before onResume calls refresh(), because
            // refresh() writes into every one of them.
            initControls();
            // Both requests are sent without waiting for a reply; the screen shows what the Player
            // holds now and redraws when a listener callback fires.
            TCPClient.getSharedClient().sendFingerPid(this.player.getPid());
            TCPClient.getSharedClient().sendLagMode(TCPClient.LagMode.LAG_REQ, this.player.getPid(), -1, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final DataProvider p = TCPClient.getSharedClient().getDataProvider();

        Player me = p.getCurrentPlayer();
        // With no logged-in user there is no second party for the private chat, so the screen
        // closes.
        if(me == null)
        {
            finish();
        }
        else
        {
            // MiniChatView keeps only lines whose sender and receiver are both in this list, so
            // the chat shows only lines between these two pids.
            List<Integer> participants = new ArrayList<Integer>();
            participants.add(player.getPid());
            participants.add(me.getPid()); 
            this.miniChat.setPrivateParticipants(participants);

            // Setting the participants and the source each reset the chat's stored version, so the
            // next poll rebuilds the list with the new filter.
            this.miniChat.setDataSource(TCPClient.getSharedClient().getDataProvider());
            TCPClient.getSharedClient().getDataProvider().addCountryListener(this);
            TCPClient.getSharedClient().getDataProvider().addLagListener(this);
            if(this.table != null) {
                this.table.addOnTableChangedListener(this);
            }
            refresh();
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume step by step, so callbacks stop while the screen is not in front.
        super.onPause();
        TCPClient.getSharedClient().getDataProvider().removeCountryListener(this);
        TCPClient.getSharedClient().getDataProvider().removeLagListener(this);
        if(this.table != null) {
            this.table.removeOnTableChangedListener(this);
        }
    }

    /**
     * Throttle: the times are whole seconds (integer division), so "> 0.5" means a later second.
     * With last use at 100, a press at 100 is dropped, one at 101 counts, and at most 3 invites go
     * out before a gap of more than 5 s (e.g. at 106) resets the count. The counter also goes up
     * on rejected presses, but that reset clears it.
     */
    private void invite() {
        if(System.currentTimeMillis() / 1000L  - inviteLastUse > 0.5) {
            if(System.currentTimeMillis() / 1000L - inviteLastUse > 5) {
                inviteUseCount = 0;
            }
            if(inviteUseCount++ < 3) {
                inviteLastUse = System.currentTimeMillis() / 1000L;

                // Reads the user's table again instead of this.table, since it may have changed
                // since onCreate; if there is none the press still uses up a throttle slot.
                BaseTable table = TCPClient.getSharedClient().getDataProvider().getMyTable();
                if (table == null) return;
                TCPClient.getSharedClient().sendInvite(player.getPid(), table.getTid(), InviteType.IND);

                // Echoes the confirmation into the table's own chat as well as in a toast.
                TCPClient.getSharedClient().getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
                Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws the screen from the current Player state, so it can run as often as callbacks
     * arrive.
     */
    private void refresh()
    {
        loginEdit.setText(player.getName());
        avatarImage.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
        ratingEdit.setText(Integer.toString(player.getRating()));
        countryEdit.setText(player.getCountry());

        
        // Lag is in milliseconds: 0 shows blank, above 100000 shows "Unknown", and 2345 shows
        // "2.345s" (String.format uses the default locale, so the decimal mark can be a comma).
        if(player.getLag() == 0) {
            netDelayEdit.setText("");
        } else if(player.getLag() > 100 * 1000) {
            netDelayEdit.setText("Unknown");
        } else {
            netDelayEdit.setText(String.format("%.3fs", player.getLag()/1000.f));
        }
        

        // Without statistics these fields keep whatever text they had before.
        if(player.getStatistics() != null)
        {
            totalGamesEdit.setText(Integer.toString(player.getStatistics().nGames));
            wonEdit.setText(Integer.toString(player.getStatistics().nWin));
            lostEdit.setText(Integer.toString(player.getStatistics().nLost));
            drawEdit.setText(Integer.toString(player.getStatistics().nDraw));
            maxRatingEdit.setText(Integer.toString(player.getStatistics().maxRating));
            ladderRankingEdit.setText(Integer.toString(player.getStatistics().ladderPos));

            tourneysEdit.setText(String.format(getString(R.string.player_info_tourneys_format), player.getStatistics().nTr, player.getStatistics().nTr1, player.getStatistics().nTr2,player.getStatistics().nTr3));
            miniTourneysEdit.setText(String.format(getString(R.string.player_info_mini_tourneys_format), player.getStatistics().nMt, player.getStatistics().nMtWin));
        }

        StringBuilder status = new StringBuilder();
        BaseTable t = player.getTable();
        if (t != null)
        {
            String statusPart;
            // A seat number at or above GAME_PLAYERS is a spectator seat; a seated player is
            // "playing" only when every seat at the table is playing, otherwise "waiting". Each
            // format string takes the table number.
            if(player.getSeat(t) >= BaseTable.GAME_PLAYERS)
            {
                statusPart = getString(R.string.player_status_watching_full);
            }
            else
            {
                if(t.isAllPlaying())
                {
                    statusPart = getString(R.string.player_status_playing_full);
                }
                else
                {
                    statusPart = getString(R.string.player_status_waiting_full);
                }
            }
            status.append(String.format(statusPart, t.getTableNumber()));
        }
        else
        {
            status.append(getString(R.string.player_status_idle));
        }
        // The tickets suffix is only added for VIP players, giving e.g. "<status> <registered> /
        // <tickets>".
        if(player.isVip())
        {
            status.append(' ');
            status.append(getString(R.string.player_status_registered));
            if(player.isMoneyPlayer())
            {
                status.append(" / ");
                status.append(getString(R.string.player_status_tickets));
            }
        }
        statusEdit.setText(status);
        if(player.getCountryCode() != null) {
            try{
                // Looks up a drawable named after the lowercased country code; a result of 0 means
                // there is none and is thrown so it goes through the same logging path, and the
                // flag view then stays as it was.
                int imgResource = getResources().getIdentifier(player.getCountryCode().toLowerCase(),"drawable", getPackageName());
                if (imgResource == 0) throw new IllegalStateException("No drawable for country code");
                countryFlagImage.setImageResource(imgResource);
                countryFlagImage.setVisibility(View.VISIBLE);
                countryFlagImage.setBackgroundColor(Color.RED);
            }catch(Exception e) {
                Log.e("Cannot find flag for country: "+player.getCountryCode());
                e.printStackTrace();
            }
        }

        if(player.getTable() != null)
        {
            box.setVisibility(View.VISIBLE);
            currentlyPlayingLabel.setText(getResources().getString(R.string.player_info_currently_playing) + player.getTable().getTableNumber());
            BaseTable myTable =  TCPClient.getSharedClient().getDataProvider().getMyTable();
            // Join is offered only when the current user has no table and the player's table
            // accepts the current user.
            if (myTable == null && player.getTable() != null && player.getTable().canJoin(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer()) )
            {
                joinButton.setVisibility(View.VISIBLE);
            }
            else
            {
                joinButton.setVisibility(View.GONE);
            }
            // Watch is offered only when the current player has no table and that table allows
            // watching.
            if (myTable != null || player.getTable() == null || !player.getTable().canWatch(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer()))
            {
                watchButton.setVisibility(View.GONE);
            }
            else
            {
                watchButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            box.setVisibility(View.GONE);
        }


        privateChatHeader.setText(getString(R.string.chat_title_private, player.getName()));
    }

    /**
     * Binds every view field from the layout; must run before refresh() or any click handler uses
     * them.
     */
    private void initControls()
    {
        loginEdit = (EditText)findViewById(R.id.login);
        countryEdit = (EditText)findViewById(R.id.country);
        countryFlagImage = (ImageView) findViewById(R.id.countryFlagImage);
        avatarImage = (ImageView)findViewById(R.id.avatarImage);
        totalGamesEdit = (EditText)this.findViewById(R.id.totalGames);
        ratingEdit = (EditText)this.findViewById(R.id.rating);
        wonEdit = (EditText)this.findViewById(R.id.won);
        lostEdit = (EditText)this.findViewById(R.id.lost);
        drawEdit = (EditText)this.findViewById(R.id.draw);
        maxRatingEdit = (EditText)this.findViewById(R.id.maxRating);
        statusEdit = (EditText)this.findViewById(R.id.status);
        tourneysEdit = (EditText)this.findViewById(R.id.tourneys);
        miniTourneysEdit = (EditText)this.findViewById(R.id.miniTourneys);
        ladderRankingEdit = (EditText)this.findViewById(R.id.ladderRanking);
        netDelayEdit = (EditText)this.findViewById(R.id.netDelay);
        box = (ViewGroup)findViewById(R.id.table_buttons_box);
        currentlyPlayingLabel = (TextView)findViewById(R.id.currentlyPlayingLabel);
        joinButton = (Button)this.findViewById(R.id.joinButton);
        watchButton = (Button)this.findViewById(R.id.watchButton);
        privateChatHeader = (TextView)findViewById(R.id.privateChatHeader);
        miniChat = (MiniChatView)findViewById(R.id.miniChatView);
        sendMessageButton = (Button)findViewById(R.id.sendMessageButton);
        messageText = (EditText)findViewById(R.id.messageText);
    }

    @Override
    public void countryChange() {
        refresh();
    }

    @Override
    public void lagChange() {
        refresh();
    }

    /**
     * Public with a single View parameter, the signature of a layout onClick handler. CLEAR_TOP
     * brings an existing TabBarActivity to the front and closes the activities above it, this
     * screen included.
     */
    public void watchOnTable(View convertView)
    {
        int tid;
        if (player.getTable() == null)
        {
            MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
        }
        else
        {
            tid = player.getTable().getTid();
            if(TCPClient.getSharedClient().getDataProvider().joinTable(this, tid, TCPClient.JoinMode.WATCH, false))
            {
                Intent i = new Intent(this, TabBarActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    /**
     * Same flow as watchOnTable but joins with PLAY mode.
     */
    public void joinToTable(View convertView)
    {
        int tid;
        if (player.getTable() == null)
        {
            MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
        }
        else
        {
            tid = player.getTable().getTid();
            if(TCPClient.getSharedClient().getDataProvider().joinTable(this, tid, TCPClient.JoinMode.PLAY, false))
            {
                Intent i = new Intent(this, TabBarActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    /**
     * Static, so the invite throttle covers every instance of this screen and lasts after the
     * activity is recreated; only whole seconds are ever stored.
     */
    private static double inviteLastUse = 0;
    private static int inviteUseCount = 0;

    /**
     * Uses the same 0.5 s / 3-per-burst / 5 s reset throttle as invite(). Text starting with "/"
     * and longer than one character goes out as a command with tid -1, except three names that are
     * dropped. Any other text, including "/" alone, goes to the shown player as a private message.
     */
    public void sendMessage(View view)
    {
        if(System.currentTimeMillis() / 1000L  - sendMessageLastUse > 0.5) {
            if(System.currentTimeMillis() / 1000L - sendMessageLastUse > 5) {
                sendMessageUseCount = 0;
            }

            if(sendMessageUseCount++ < 3) {
                sendMessageLastUse = System.currentTimeMillis() / 1000L;

                int tid = -1;

                // This check runs after the throttle slot and timestamp are used, so an empty
                // press still counts against the limit.
                if (messageText.getText().length() == 0) return;

                String text = messageText.getText().toString();
                // The input is cleared before the send decision, so text that is then dropped (a
                // blocked command or a message to oneself) is lost.
                messageText.setText("");
                if (text.length() > MAX_CHAT_STR_LEN) text = text.substring(0, MAX_CHAT_STR_LEN);

                if (text.startsWith("/") && text.length() > 1)
                {
                    if(!text.equals("/err") && !text.equals("/ver") && !text.equals("/dbg")) {
                        TCPClient.getSharedClient().sendMessage(tid, text, DataProvider.MessageType.COMMAND.value);
                    }
                }
                else
                {
                    // Identity comparison with the current Player object; when the shown player is
                    // the user, nothing is sent.
                    if(this.player != TCPClient.getSharedClient().getDataProvider().getCurrentPlayer()) {
                        if(possibleTo(this.player.getPid()))
                            TCPClient.getSharedClient().sendMessage(tid, text, this.player.getPid());
                    }
                }
            }
        }
    }

    private static int sendMessageUseCount = 0;
    private static double sendMessageLastUse = 0;

    /**
     * Returns false only when the user is not a money player and the target is a money player who
     * is neither playing at the user's table nor idle. Every other case returns true, including a
     * pid with no known player.
     */
    private boolean possibleTo(int pid)
    {
        if (!TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().isMoneyPlayer())
        {
            Player him = TCPClient.getSharedClient().getDataProvider().getPlayer(pid);
            if (him != null)
            {
                if (him.isMoneyPlayer())
                {
                    if (him.isPlaying(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getTable()))
                    {
                        return true;
                    }
                    else
                    {
                        if (him.isIdle())
                        {
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Hides the invite button when the user has no table or every seat there is playing.
     */
    private void refreshInviteButtonVisibility()
    {
        BaseTable table = TCPClient.getSharedClient().getDataProvider().getMyTable();

        if (table == null)
        {
            inviteButton.setVisibility(View.GONE);
        }
        else
        {
            if (table.isAllPlaying())
            {
                inviteButton.setVisibility(View.GONE);
            }
            else
            {
                inviteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPlayersSwap()
    {

    }

    /**
     * Only arrives between onResume and onPause, and only when table was loaded; SINGLE_TOP reuses
     * a TabBarActivity already on top instead of starting a new one.
     */
    @Override
    public void onPlayersChanged()
    {
        refreshInviteButtonVisibility();
        Intent i = new Intent(this, TabBarActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public void onOptionsChanged()
    {

    }
}
