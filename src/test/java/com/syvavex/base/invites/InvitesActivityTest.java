/*
 * Covers invitations from the robot player. It checks the count on the tab badge and the main-hall
 * badge, accepting from the invites tab, declining, the disturb button, and an invitation that
 * arrives while the user already sits at a table. invite() sends "/invite" as a command through
 * the shared TCPClient so the robot invites the sender. The tests poll that client's DataProvider
 * for the invitation list, the user's table and the messages version.
 */
package com.syvavex.base.invites;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatActivityTest;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InvitesActivityTest {

    @Test
    public void anInvitationIsShownOnBothBadgesAndAcceptedOnTheInvitesTab() {
        MainHallActivity hall = Host.login("chloe", "secret");
        TabBarActivity bar = (TabBarActivity) hall.getParent();
        ChatActivity chat = ChatActivityTest.openChat(hall);
        // The chat's "/invite" makes the robot invite chloe, and the chat line confirms it before
        // the badges are read.
        ChatActivityTest.send(chat, "/invite");
        assertTrue(Host.runUntil(() -> ChatActivityTest.line(chat, "Please join table") != null, 5000));
        chat.onBackPressed();
        Host.run(300);
        // Tab index 3 is the invites tab, and both its badge and the main hall's badge show one
        // invitation.
        TextView tabBadge = bar.getTabHost().getTabWidget().getChildAt(3).findViewById(R.id.badge);
        assertTrue(tabBadge.isShown());
        assertEquals("1", tabBadge.getText().toString());
        assertEquals("1", ((TextView) hall.findViewById(R.id.badge)).getText().toString());
        bar.getTabHost().getTabWidget().getChildAt(3).performClick();
        Host.run(300);
        InvitesActivity invites = (InvitesActivity) Host.top();
        ListView list = invites.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Robot", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Clicking the row accepts, and chloe ends up at Robot's table with every seat playing.
        list.performItemClick(row, 0, 0);
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        assertTrue(Host.runUntil(() -> data.getMyTable() != null && data.getMyTable().isAllPlaying(), 5000));
    }

    @Test
    public void declinesTellTheOwnerAndFullTablesAreIgnored() {
        MainHallActivity hall = Host.login("chloe", "secret");
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        // Robot's Player object is kept so his table can be watched.
        Player r = data.getPlayersList().stream().filter(p -> p.getName().equals("Robot")).findFirst().get();
        invite();
        assertTrue(Host.runUntil(() -> data.getInvitationsList().size() == 1, 5000));
        hall.findViewById(R.id.badgeBox).performClick();
        Host.run(300);
        InvitesActivity invites = (InvitesActivity) Host.top();
        ListView list = invites.findViewById(R.id.listView);
        // Declining makes Robot leave his table and empties the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.declineButton).performClick();
        assertTrue(Host.runUntil(() -> r.getTable() == null, 5000));
        assertEquals(0, list.getCount());

        // After the disturb button, the next invitation never reaches the list: Robot opens a
        // table and then leaves it.
        invites.findViewById(R.id.disturbButton).performClick();
        invite();
        assertTrue(Host.runUntil(() -> r.getTable() != null, 5000));
        assertTrue(Host.runUntil(() -> r.getTable() == null, 5000));
        assertEquals(0, data.getInvitationsList().size());

        // Pressing the button again lets invitations through, so this one is listed and accepted.
        invites.findViewById(R.id.disturbButton).performClick();
        invite();
        assertTrue(Host.runUntil(() -> list.getCount() == 1, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(Host.runUntil(() -> data.getMyTable() != null && data.getMyTable().isAllPlaying(), 5000));
        // With chloe already at a table, a further invite changes the messages version and adds no
        // invitation.
        int lines = data.getMessagesListVersion();
        invite();
        assertTrue(Host.runUntil(() -> data.getMessagesListVersion() != lines, 5000));
        assertEquals(0, data.getInvitationsList().size());
    }

    /** The stand-in's robot invites whoever sends it the command "/invite". */
    private static void invite() {
        // Uses the shared client directly, so no chat screen needs to be open.
        TCPClient.getSharedClient().sendMessage(-1, "/invite", DataProvider.MessageType.COMMAND.value);
    }
}
