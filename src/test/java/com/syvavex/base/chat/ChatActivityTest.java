/*
 * Tests the chat screen in the lobby and at a table. It covers the limit on lines to all for a
 * player without tickets, with its buy-tickets banner, private lines and chat commands, joining
 * from an invitation line, and inviting a chosen player from the table chat. openChat(), send()
 * and line() are public and also used by InvitesActivityTest. send() waits a second before each
 * line, and line() searches the list from the newest line backwards, so it returns the latest
 * match or null.
 */
package com.syvavex.base.chat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ChatActivityTest {

    /** Opens the lobby chat from the main hall's Chat button. */
    public static ChatActivity openChat(Activity hall) {
        // Resets the static count of sent lines to 0, so a count left by an earlier test can't
        // push this one over the limit.
        ReflectionHelpers.setStaticField(ChatActivity.class, "sendMessageUseCount", 0); // as in a new process
        ArrayList<View> found = new ArrayList<>();
        // Finds the Chat button by its visible text and clicks the first match, then Host.run(300)
        // lets the chat activity come to the top.
        hall.getWindow().getDecorView().findViewsWithText(found, hall.getString(R.string.main_hall_chat), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.run(300);
        return (ChatActivity) Host.top();
    }

    /** Sends a line as the user would (the chat takes one line a second). */
    public static void send(ChatActivity chat, String text) {
        // The wait comes before typing, so back-to-back send() calls are a second apart.
        Host.run(1000);
        ((TextView) chat.findViewById(R.id.messageText)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    public static ChatLine line(ChatActivity chat, String text) {
        ListAdapter lines = ((ListView) chat.findViewById(R.id.messageList)).getAdapter();
        // Scans from the last row down and matches on any part of the text. With rows "To all: hi"
        // and then "To all: hi again", looking for "hi" returns the second row.
        for (int i = lines.getCount() - 1; i >= 0; i--) {
            if (((ChatLine) lines.getItem(i)).text.contains(text)) return (ChatLine) lines.getItem(i);
        }
        return null;
    }

    @Test
    public void lobbyChatToAllIsLimitedForPlayersWithoutTickets() {
        ChatActivity chat = openChat(Host.login("chad", "secret"));
        send(chat, "hello everyone");
        assertTrue(Host.runUntil(() -> line(chat, "To all: hello everyone") != null, 5000));
        assertEquals("chad", line(chat, "To all: hello everyone").name);
        send(chat, "second");
        assertTrue(Host.runUntil(() -> line(chat, "To all: second") != null, 5000));
        // The third line to all is over chad's limit: instead of appearing, it opens the
        // buy-tickets banner.
        send(chat, "third");
        Host.run(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyTicketsBanner);
        assertEquals(null, line(chat, "third"));

        Dialog banner = ShadowDialog.getLatestDialog();
        Button close = banner.findViewById(R.id.cancelButton);
        // The close button starts disabled and reads "Close" once the main looper has been
        // advanced five seconds.
        assertFalse(close.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the countdown
        assertEquals("Close", close.getText().toString());
        assertTrue(fits(close) && fits(banner.findViewById(R.id.buyTicketsButton)));
        close.performClick();
        assertFalse(banner.isShowing());
    }

    /** Whether a button is wide enough for its text, at half an em a letter. */
    private static boolean fits(Button button) {
        // Compares the width with the letter count times the text size over two. "Close" at a
        // 20-pixel text size needs at least 5 * 20 / 2 = 50 pixels.
        return button.getWidth() >= button.getText().length() * button.getTextSize() / 2;
    }

    @Test
    public void privateLinesGoToTheChosenPlayerAndAnInvitationLineJoins() {
        ChatActivity chat = openChat(Host.login("chad", "secret"));
        ListView players = chat.mainTable.getListView();
        // More than two rows are awaited because row 0 isn't a player and both chad and Robot must
        // be listed.
        assertTrue(Host.runUntil(() -> players.getCount() > 2, 3000));
        chat.findViewById(R.id.player_name_header).performClick(); // by name: chad before Robot (who came first)
        int chad = 1, robot = 1;
        while (!"chad".equals(((Player) players.getAdapter().getItem(chad)).getName())) chad++;
        while (!"Robot".equals(((Player) players.getAdapter().getItem(robot)).getName())) robot++;
        assertTrue(chad < robot);
        // Selecting Robot's row makes him the receiver of the next line, which is checked through
        // its recieverPid.
        players.performItemClick(players.getAdapter().getView(robot, null, players), robot, robot);
        send(chat, "hi robot");
        assertTrue(Host.runUntil(() -> line(chat, "hi robot") != null, 5000));
        assertEquals(((Player) players.getAdapter().getItem(robot)).getPid(), line(chat, "hi robot").recieverPid);
        // "/who" and "/invite" are sent as commands, and their replies are matched by their
        // opening words.
        send(chat, "/who");
        assertTrue(Host.runUntil(() -> line(chat, "You see") != null, 5000));
        send(chat, "/invite");
        assertTrue(Host.runUntil(() -> line(chat, "Please join table") != null, 5000));
        ListView lines = (ListView) chat.findViewById(R.id.messageList);
        // The last row is the invitation. Clicking it finishes the chat and joins the table, seen
        // when getMyTable turns non-null.
        int at = lines.getCount() - 1;
        lines.performItemClick(lines.getAdapter().getView(at, null, lines), at, at);
        assertTrue(chat.isFinishing());
        assertTrue(Host.runUntil(() -> TCPClient.getSharedClient().getDataProvider().getMyTable() != null, 5000));
    }

    @Test
    public void aPlayerIsInvitedFromTheTableChat() {
        MainHallActivity hall = Host.login("chad", "secret");
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_TABLE);
        Host.run(300);
        // Creates a table, then waits until both the table exists and the screen on top has a chat
        // button.
        Host.top().findViewById(R.id.createButton).performClick();
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        assertTrue(Host.runUntil(() -> data.getMyTable() != null && Host.top().findViewById(R.id.chatButton) != null, 5000));
        Host.top().findViewById(R.id.chatButton).performClick();
        Host.run(300);
        ChatActivity chat = (ChatActivity) Host.top();
        ListView players = chat.mainTable.getListView();
        int robot = 1, chad = 1;
        while (!"Robot".equals(((Player) players.getAdapter().getItem(robot)).getName())) robot++;
        while (!"chad".equals(((Player) players.getAdapter().getItem(chad)).getName())) chad++;
        players.performItemClick(players.getAdapter().getView(chad, null, players), chad, chad);
        // The invite button is disabled while chad himself is selected and enabled again for row
        // 0, everyone.
        assertFalse(chat.inviteButton.isEnabled());
        players.performItemClick(players.getAdapter().getView(0, null, players), 0, 0); // everyone
        assertTrue(chat.inviteButton.isEnabled());
        players.performItemClick(players.getAdapter().getView(robot, null, players), robot, robot);
        assertTrue(chat.inviteButton.isShown());
        chat.inviteButton.performClick();
        // Inviting Robot fills the table, seen as isAllPlaying, and the chat then reports the
        // invitation.
        assertTrue(Host.runUntil(() -> data.getMyTable().isAllPlaying(), 5000));
        assertTrue(Host.runUntil(() -> line(chat, "Invitation sent.") != null, 2000));
    }
}
