/*
 * Tests the tournament details screen: signing up, withdrawing, entering and leaving a
 * tournament's room, the hall's chat after a paid sign-up, drawing brackets, and the dialog for
 * each server answer to a sign-up or withdrawal. open logs in, goes to the tournaments list,
 * clicks the row with the given id, and waits until the details screen shows its refresh button.
 * The tests take that button as the sign that the details have loaded. Two tests first set
 * tournament 501's start to 12 minutes from now in the shared StandIn store, so its timing is the
 * same whatever ran before. The last test also builds the screen's ToggleTask by reflection and
 * feeds its onPostExecute each result code to check the message shown.
 */
package com.syvavex.base.tournament;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.Tournament;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TournamentDetailsActivityTest {

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in and opens this tournament from the list, once loaded. */
    static Activity open(String user, long id) {
        shadowOf(Host.login(user, "secret")).clickMenuItem(MainHallActivity.MENU_TOURNAMENT);
        Host.runUntil(() -> Host.top() instanceof TournamentsListActivity
                && ((ListView) Host.top().findViewById(R.id.listView)).getCount() > 0, 10000);
        ListView list = Host.top().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is checked, so a repeated id would be clicked twice; header rows have null
            // items, which fail instanceof and are skipped.
            if (list.getAdapter().getItem(i) instanceof Tournament t && t.getTourneyId() == id) shadowOf(list).performItemClick(i);
        }
        // The result is not asserted here; if the screen never loads, the caller's later
        // assertions fail instead.
        Host.runUntil(() -> Host.top() instanceof TournamentDetailsActivity && Host.top().findViewById(R.id.refreshButton).isShown(), 10000);
        return Host.top();
    }

    private static boolean shows(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // True only if the latest alert dialog is still showing and its message equals the string
        // resource exactly; a dialog with another message gives false.
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString().equals(d.getContext().getString(message));
    }

    @Test
    public void signUpWithdrawAndVisitTheRoom() {
        Activity details = open("tom", 502);
        ViewGroup participants = details.findViewById(R.id.participantsContainer);
        // The count is kept so that sign-up must add exactly one child and withdrawal must remove
        // exactly that one.
        int before = participants.getChildCount(); // the title and carol's cell, at least
        // Index 1 is the first participant cell after the title; its avatar loads later, so the
        // test waits.
        assertTrue(Host.runUntil(() -> ((ImageView) participants.getChildAt(1).findViewById(R.id.player_avatar)).getDrawable() != null, 10000));
        assertEquals("director", label(details, R.id.login));
        assertEquals(details.getString(R.string.tournament_signup), label(details, R.id.signupButton));

        details.findViewById(R.id.signupButton).performClick();
        assertTrue(Host.runUntil(() -> participants.getChildCount() == before + 1, 10000));
        assertEquals(details.getString(R.string.tournament_withdraw), label(details, R.id.signupButton));
        details.findViewById(R.id.signupButton).performClick();
        assertTrue(Host.runUntil(() -> participants.getChildCount() == before, 10000));
        // A third click signs up again, after which the enter-room button must appear.
        details.findViewById(R.id.signupButton).performClick();
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.enterRoomButton).isShown(), 10000));

        details.findViewById(R.id.enterRoomButton).performClick();
        // The shared client is the connection the hall uses, so its tournament and connection
        // state show which room the app is in.
        TCPClient client = TCPClient.getSharedClient();
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainHallActivity && client.isConnected()
                && client.getDataProvider().getCurrentPlayer() != null, 10000));
        assertEquals(502, client.getTournament().getTourneyId());
        shadowOf(Host.top()).clickMenuItem(MainHallActivity.MENU_TOURNAMENT);
        Host.runUntil(() -> Host.top() instanceof TournamentDetailsActivity && Host.top().findViewById(R.id.exitRoomButton).isShown(), 10000);
        Host.top().findViewById(R.id.exitRoomButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainHallActivity && client.isConnected()
                && client.getDataProvider().getCurrentPlayer() != null, 10000));
        // After leaving the room, the client is connected again with a current player but no
        // tournament.
        assertEquals(null, client.getTournament());
    }

    @Test
    public void theMainHallShowsTheRoomsLinesAfterAPaidSignUp() {
        // Shifted before open so the list and the details both see the new start time.
        ReflectionHelpers.setField(StandIn.start().store.tourney(501), "start", System.currentTimeMillis() + 12 * 60000);
        Activity details = open("alice", 501);
        details.findViewById(R.id.signupButton).performClick();
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.enterRoomButton).isShown(), 10000));
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        // The version is read before entering the room so a rise can be checked afterwards.
        int lobby = data.getMessagesListVersion();
        details.findViewById(R.id.enterRoomButton).performClick(); // the room's lines count as many as the lobby's
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainHallActivity
                && texts(Host.top().findViewById(R.id.miniChatView)).contains("Balance: 23.00"), 10000));
        assertTrue(data.getMessagesListVersion() > lobby); // so no view that drew the lobby's lines keeps them
    }

    private static String texts(ListView chat) {
        StringBuilder b = new StringBuilder();
        // Each item is cast to ChatLine without a check.
        for (int i = 0; i < chat.getCount(); i++) b.append(((ChatLine) chat.getItemAtPosition(i)).text);
        return b.toString();
    }

    @Test
    public void bracketsOfTheThreeKindsAreDrawn() {
        // Each row pairs a tournament id with the id of its bracket view; 505 is opened twice to
        // check both its losers and finals graphs.
        int[][] rows = {{503, R.id.winnersGraphView}, {506, R.id.tournamentTableGraphView}, {505, R.id.losersGraphView}, {505, R.id.finalsGraphView}};
        for (int[] row : rows) {
            View bracket = open("tom", row[0]).findViewById(row[1]);
            // isShown and a positive width show that layout ran, and createBitmap needs a non-zero
            // width and height.
            assertTrue(bracket.isShown() && bracket.getWidth() > 0);
            // Drawing into an off-screen bitmap runs the bracket's drawing code; the check is that
            // nothing throws.
            bracket.draw(new Canvas(Bitmap.createBitmap(bracket.getWidth(), bracket.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void answersToSignUpAndWithdrawal() throws Exception {
        // The Sprint (501, fee 2) starts in 12 minutes, however long the tests before took.
        ReflectionHelpers.setField(StandIn.start().store.tourney(501), "start", System.currentTimeMillis() + 12 * 60000);
        // This user is expected to lack the money for the fee and to get the no-money dialog.
        open("tina", 501).findViewById(R.id.signupButton).performClick();
        assertTrue(Host.runUntil(() -> shows(R.string.tournament_error_no_money), 10000));

        Activity details = open("tom", 501);
        Button signup = details.findViewById(R.id.signupButton);
        signup.performClick();
        assertTrue(Host.runUntil(() -> signup.getText().equals(details.getString(R.string.tournament_withdraw)), 10000));
        signup.performClick();
        assertTrue(Host.runUntil(() -> shows(R.string.tournament_error_loose_half), 10000));
        // Confirming the loss of half the fee completes the withdrawal, and the button goes back
        // to sign-up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> signup.getText().equals(details.getString(R.string.tournament_signup)), 10000));

        Class<?> task = Class.forName(TournamentDetailsActivity.class.getName() + "$ToggleTask");
        // ToggleTask is an inner class, so its constructor takes the outer activity first, then
        // the request name and a flag.
        Constructor<?> create = task.getDeclaredConstructor(TournamentDetailsActivity.class, String.class, boolean.class);
        Method answer = task.getDeclaredMethod("onPostExecute", Integer.class);
        create.setAccessible(true);
        answer.setAccessible(true);
        // Each pair maps a result code to the message the task must show; several codes share one
        // message, and 999, which has no message of its own, must get the unknown-error message.
        int[][] messages = {{59, R.string.tournament_error_no_tourney_id}, {61, R.string.tournament_error_tourney_is_locked},
            {62, R.string.tournament_error_tourney_not_found}, {63, R.string.tournament_error_tourney_not_pendinig},
            {64, R.string.tournament_error_already_signed_up}, {65, R.string.tournament_error_no_money},
            {68, R.string.tournament_error_already_started}, {69, R.string.tournament_error_no_tourney_id},
            {70, R.string.tournament_error_incorrect_tourney_id}, {71, R.string.tournament_error_tourney_not_pendinig},
            {72, R.string.tournament_error_not_signed_up}, {73, R.string.tournament_error_already_started},
            {999, R.string.tournament_error_unknown}};
        for (int[] m : messages) {
            // A fresh task is built for each code, so no state carries over from the previous one.
            answer.invoke(create.newInstance(details, "tourney_signup", false), m[0]);
            assertTrue(m[0] + "", shows(m[1]));
            // Dismissing is needed because shows reads only the latest dialog and checks that it
            // is showing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
