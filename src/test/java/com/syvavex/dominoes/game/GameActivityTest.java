/*
 * Tests the dominoes game screen against the game server, both as a table owner playing a robot
 * and as a second player at a table opened on another connection. The helpers follow the order
 * login, create-table screen, game screen. createTable sets the points option and creates the
 * table, and tableWithRobot invites everyone and waits until all seats play. playTheHand loops
 * over the player's turns, dragging a bone that fits onto a selector or drawing from the boneyard.
 * A second player, gus, runs on a raw Socket that writes length-prefixed packets, and
 * gusOpensATable reads replies until the server reports the table gus owns. The tests cover
 * changing options, playing and scoring a hand, resigning, joining and watching, and the
 * reconnection view shown while the opponent's connection is down.
 */
package com.syvavex.dominoes.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodex.dominoeslive.R;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.game.model.GameState.Phase;
import com.syvavex.dominoes.mainhall.CreateTableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameActivityTest {

    /** Fills in the create-table screen that is on top: the match's points (0 = 50, 1 = 100, 10 = 500), then Create. */
    private static void createTable(int points) {
        assertTrue(Host.runUntil(() -> Host.top() instanceof CreateTableActivity, 5000));
        CreateTableActivity create = (CreateTableActivity) Host.top();
        ViewGroup options = create.findViewById(R.id.middleOptionsContainer);
        // The last option row holds the points setting; its button opens a list dialog, and
        // clickOnItem picks the item at index points.
        options.getChildAt(options.getChildCount() - 1).findViewById(R.id.button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(points);
        create.findViewById(R.id.createButton).performClick();
    }

    private static GameActivity gameScreen() {
        // Fails the test if the game screen doesn't come on top.
        assertTrue(Host.runUntil(() -> Host.top() instanceof GameActivity, 5000));
        return (GameActivity) Host.top();
    }

    /** Logs in, creates a table from the main hall's menu (points as createTable) and has the robot sit; returns the game screen. */
    private static GameActivity tableWithRobot(String user, int points) {
        shadowOf(Host.login(user, "secret")).clickMenuItem(MainHallActivity.MENU_TABLE);
        createTable(points);
        GameActivity game = gameScreen();
        game.findViewById(R.id.inviteEveryoneButton).performClick();
        // isAllPlaying confirms that the robot has taken the other seat before the caller presses
        // START.
        assertTrue(Host.runUntil(() -> game.getTable().isAllPlaying(), 5000));
        return game;
    }

    private static CharSequence status(GameActivity game) {
        // The action button's text ends the string, so callers check the next action, such as
        // "Invite" or "Continue", with endsWith.
        return ((TextView) game.findViewById(R.id.mainLine)).getText() + " " + ((TextView) game.findViewById(R.id.button)).getText();
    }

    private static <T> T call(GameBoard board, String method, Object arg) {
        // The parameter type is the argument's runtime class, so it must match the private
        // method's declared type exactly.
        return ReflectionHelpers.callInstanceMethod(board, method, ClassParameter.from(arg.getClass(), arg));
    }

    /** Drags a bone of my hand onto a selector that takes it, as a finger would. */
    private static void placeABone(GameBoard board, GameState state) {
        List<BoneView> hand = ReflectionHelpers.getField(board, "myBones");
        for (BoneView bone : hand) {
            for (Dir dir : Dir.values()) {
                BoneView.Position target = call(board, "getSelectorPosition", dir);
                // Directions with no selector shown, and those where the rules reject this bone,
                // are skipped.
                if (target == null || !state.canPutBone(dir, bone.getBone())) continue;
                PointF from = call(board, "handToScreen", new PointF(bone.getPosition().getX(), 0));
                PointF origin = call(board, "screenToTable", new PointF(0, 0));
                // Zoom is screen pixels per table unit, found from how far one screen pixel moves
                // in table x; if screen x 0 and 1 map to table x 10 and 10.5, zoom is 1 / 0.5 = 2.
                float zoom = 1 / (((PointF) call(board, "screenToTable", new PointF(1, 0))).x - origin.x);
                // The target's table point is mapped back to screen pixels, and y is then lowered
                // by one bone height.
                float x = (target.getX() - origin.x) * zoom, y = (target.getY() - origin.y) * zoom - BoneView.HEIGHT;
                int h = board.getHeight();
                board.onDragStarted(from.x, h - 20);
                // The deltas are release point minus start point: x − from.x, and (h − y) − (h −
                // 20) = 20 − y.
                board.onDragMoved(x - from.x, 20 - y);
                board.onDragStoped(x, h - y, 0, 0);
                // Only the first fitting bone and direction are used; if none fits, nothing is
                // dragged and playTheHand's count assertion fails.
                return;
            }
        }
    }

    /** Plays my turns (a bone placed by dragging, or one drawn from the boneyard) until the hand ends or done holds. */
    private static void playTheHand(GameActivity game, BooleanSupplier done) {
        GameBoard board = game.findViewById(R.id.gameBoard);
        GameState state = game.getState();
        // The phase returning to INIT marks the end of the hand.
        while (state.getPhase() != Phase.INIT && !done.getAsBoolean()) {
            assertTrue(Host.runUntil(() -> state.canDragFromHand() || state.canDragFromBoneyard() || state.getPhase() == Phase.INIT, 5000));
            Host.run(1100); // the deal and the last placement are animated for about a second
            if (state.canDragFromHand()) {
                int bones = state.getMyHand().getBonesCount();
                placeABone(board, state);
                // One bone fewer shows that the drop was accepted.
                assertEquals(bones - 1, state.getMyHand().getBonesCount());
            } else if (state.canDragFromBoneyard()) {
                // A drag from (10, 10) released 10 px above the board's bottom draws a bone from
                // the boneyard.
                board.onDragStarted(10, 10);
                board.onDragStoped(300, board.getHeight() - 10, 0, 0);
            }
        }
    }

    @Test
    public void createsATableAndChangesItsOptions() {
        shadowOf(Host.login("gina", "secret")).clickMenuItem(MainHallActivity.MENU_TABLE);
        createTable(0);
        GameActivity game = gameScreen();
        BaseTable table = game.getTable();
        // Option 0 gives 50 points.
        assertEquals(50, table.getOpt().maxPoints);
        // The data provider must hold this same table object as the user's table.
        assertEquals(table, TCPClient.getSharedClient().getDataProvider().getMyTable());
        assertTrue(status(game).toString().endsWith("Invite"));

        // The options menu reopens the create-table screen for the current table.
        shadowOf(game).clickMenuItem(GameActivity.MENU_OPTIONS);
        createTable(1);
        // Both conditions are needed: the new option must arrive and the same game screen must be
        // back on top.
        assertTrue(Host.runUntil(() -> table.getOpt().maxPoints == 100 && Host.top() == game, 5000));
    }

    @Test
    public void playsAHandToItsScoreAndIsOfferedTicketsInTheNext() {
        StandIn.start().store.byName("carol").games = 5; // no tickets, 5 matches played: the banner's count
        GameActivity game = tableWithRobot("carol", 10); // one hand can't end a 500-point match
        game.findViewById(R.id.button).performClick(); // START
        assertTrue(Host.runUntil(() -> game.getState().isRoundInProgress(), 5000));
        GameState state = game.getState();
        // Each hand starts with seven bones in the player's hand.
        assertEquals(7, state.getMyHand().getBonesCount());

        playTheHand(game, () -> false);
        // The status is passed as the failure message, so a failure shows what was on screen.
        assertTrue(status(game).toString(), status(game).toString().endsWith("Continue"));
        assertFalse(state.getOpponentsHand().isUnknown()); // the hand was revealed and scored
        // The bottom clock's score field shows the player's own score followed by " pts.".
        assertEquals(state.getScore(state.getMyColor()) + " pts.", ((TextView) game.findViewById(R.id.bottomClock).findViewById(R.id.score)).getText().toString());

        game.findViewById(R.id.button).performClick(); // CONTINUE: the robot continues too, the next hand is dealt
        assertTrue(Host.runUntil(() -> state.isRoundInProgress() && state.getMyHand().getBonesCount() == 7, 5000));
        assertTrue(state.isGameInProgress());
        playTheHand(game, () -> ShadowDialog.getLatestDialog() instanceof BuyTicketsBanner); // shown at the 5th bone
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyTicketsBanner);
    }

    @Test
    public void resignsAMatch() {
        GameActivity game = tableWithRobot("gina", 0);
        game.findViewById(R.id.button).performClick();
        assertTrue(Host.runUntil(() -> game.getState().isGameInProgress(), 5000));
        game.findViewById(R.id.resignButton).performClick();
        // The positive button confirms the resignation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> !game.getState().isGameInProgress(), 5000));
        // Gives the results dialog time to open after the match ends.
        Host.run(200);
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Robot won.\nReason: resignation", shadowOf(results).getMessage().toString());
        assertEquals(View.GONE, game.findViewById(R.id.resignButton).getVisibility());
    }

    /** gus on a second connection, speaking the game's TCP protocol: opens a table and waits; returns its pid and tid. */
    private static int[] gusOpensATable(Socket gus) throws Exception {
        DataOutputStream out = gusLogsIn(gus);
        DataInputStream in = new DataInputStream(gus.getInputStream());
        out.write(new byte[] {0, 3, -1, -1}); // TABLE_SERVE -1: a new table with the default options
        new TableOptions.Builder().create().writeToStream(out);
        int pid = -1;
        while (true) { // YOU_ARE gives gus's pid, TABLE_OWN the tid of the table it owns
            // Each packet is preceded by an unsigned 16-bit length, and its type is its second
            // byte.
            byte[] packet = new byte[in.readUnsignedShort()];
            in.readFully(packet);
            // a and b are big-endian unsigned 16-bit fields at bytes 2–3 and 4–5; & 255 stops sign
            // extension, so bytes 0x01 and 0xF4 give 256 + 244 = 500.
            int type = packet[1], a = (packet[2] & 255) << 8 | packet[3] & 255, b = (packet[4] & 255) << 8 | packet[5] & 255;
            if (type == 127) pid = a;
            // Only a table whose owner field equals gus's pid ends the loop, and readUnsignedShort
            // blocks if no such packet ever comes.
            if (type == 25 && b == pid) return new int[] {pid, a};
        }
    }

    private static DataOutputStream gusLogsIn(Socket gus) throws Exception {
        // The session is stored first so that the session in the login packet matches it.
        StandIn.start().store.byName("gus").session = "gus-session";
        DataOutputStream out = new DataOutputStream(gus.getOutputStream());
        // These bytes and the two strings form the login packet; writeUTF puts a 2-byte length
        // before each string.
        out.write(new byte[] {0, 127, 0});
        out.writeUTF("gus");
        out.writeUTF("gus-session");
        return out;
    }

    private static Socket connect() throws Exception {
        // The address comes from a system property, defaulting to the loopback address, and the
        // port is the started server's game port.
        return new Socket(System.getProperty("standin.address", "127.0.0.1"), StandIn.start().gamePort);
    }

    /** Clicks the main hall's row of the table (the join dialog opens) and returns the row. */
    private static View row(MainHallActivity hall, int tid) {
        ListView list = hall.findViewById(R.id.listView);
        // A one-element array lets the lambda pass the found index out.
        int[] at = {-1};
        assertTrue(Host.runUntil(() -> {
            // The list is scanned on every poll because the table shows up only after the server
            // announces it; the last match wins.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof BaseTable && ((BaseTable) item).getTid() == tid) at[0] = i;
            }
            return at[0] >= 0;
        }, 5000));
        // A fresh row is built and clicked, then returned so the caller can press a button inside
        // it.
        View row = list.getAdapter().getView(at[0], null, list);
        list.performItemClick(row, at[0], at[0]);
        return row;
    }

    @Test
    public void joinsAndWatchesAnotherPlayersTable() throws Exception {
        MainHallActivity hall = Host.login("gina", "secret");
        try (Socket gus = connect()) {
            int[] pidTid = gusOpensATable(gus);
            row(hall, pidTid[1]).findViewById(R.id.whitePlayButton).performClick(); // play
            GameActivity game = gameScreen();
            assertTrue(Host.runUntil(() -> game.getTable().isAllPlaying(), 5000));
            assertTrue(game.getState().imPlaying());

            game.onBackPressed(); // leave: the exit dialog's OK
            Host.run(100);
            // Leaving must end with the hall on top and no table held by the data provider.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(Host.runUntil(() -> Host.top() instanceof MainHallActivity, 5000));
            assertEquals(null, TCPClient.getSharedClient().getDataProvider().getMyTable());

            DataOutputStream out = new DataOutputStream(gus.getOutputStream()); // gus invites the robot and starts
            out.write(new byte[] {0, 12, 1, 0, 1});
            out.writeShort(pidTid[1]);
            out.write(new byte[] {0, 4, 9});
            out.writeShort(pidTid[0]);
            out.writeShort(pidTid[1]);
            // Gives the server time to handle the invite and the start before the row is clicked
            // again.
            Host.run(1500);
            row(hall, pidTid[1]);
            // With the match under way, the row's dialog holds a custom view of choices, and child
            // 1 is watch.
            ViewGroup choices = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            choices.getChildAt(1).performClick(); // watch
            GameActivity watched = gameScreen();
            assertTrue(Host.runUntil(() -> watched.getState().imWatching() && watched.getState().isGameInProgress(), 5000));
            assertTrue(status(watched).toString().startsWith("gus to move"));
            // A watcher's hand prints as seven hidden bones, each shown as "##".
            assertEquals("[##, ##, ##, ##, ##, ##, ##]", watched.getState().getMyHand().toString());
        }
    }

    @Test
    public void showsTheReconnectionViewWhileTheOpponentIsAway() throws Exception {
        MainHallActivity hall = Host.login("gina", "secret");
        // Not in try-with-resources, because closing it in mid-game is the event under test.
        Socket gus = connect();
        int[] pidTid = gusOpensATable(gus);
        row(hall, pidTid[1]).findViewById(R.id.whitePlayButton).performClick();
        GameActivity game = gameScreen();
        assertTrue(Host.runUntil(() -> game.getTable().isAllPlaying(), 5000));
        DataOutputStream out = new DataOutputStream(gus.getOutputStream());
        out.write(new byte[] {0, 4, 9}); // gus presses START, then gina
        out.writeShort(pidTid[0]);
        out.writeShort(pidTid[1]);
        game.findViewById(R.id.button).performClick();
        assertTrue(Host.runUntil(() -> game.getState().isGameInProgress(), 5000));
        View reconnection = game.findViewById(R.id.reconnectionDialog);
        // The reconnection view must stay hidden while both players are connected.
        assertEquals(View.GONE, reconnection.getVisibility());

        gus.close(); // gus's connection breaks: his seat waits for him
        assertTrue(Host.runUntil(() -> reconnection.isShown() && game.findViewById(R.id.waitContainer).isShown(), 5000));
        try (Socket back = connect()) {
            // A new socket logged in with the same session brings gus back; the view must hide and
            // the match must still be running.
            gusLogsIn(back);
            assertTrue(Host.runUntil(() -> !reconnection.isShown(), 5000));
            assertTrue(game.getState().isGameInProgress());
        }
    }
}
