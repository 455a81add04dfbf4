/*
 * Opens a player's details from the main hall's list and checks what they show: network delay,
 * country, rating, the own flag, a private mini-chat line and, once the player sits at a table, a
 * join button. open() finds the named Player row and returns the screen on top after a short run.
 * text() reads a TextView's text. A details screen started for a pid that no player has leaves the
 * main hall on top.
 */
package com.syvavex.base.chat;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ChatPlayerInfoActivityTest {

    @Test
    public void aPlayerChosenInTheMainHallShowsHisDetailsAndGetsAPrivateLine() {
        MainHallActivity hall = Host.login("chad", "secret");
        ChatPlayerInfoActivity info = open(hall, "Robot");
        // The delay and country are polled together, since they aren't there when the screen
        // opens, before the fixed login and rating fields are read.
        assertTrue(Host.runUntil(() -> text(info, R.id.netDelay).equals("0.001s") && text(info, R.id.country).equals("United States"), 5000));
        assertEquals("Robot", text(info, R.id.login));
        assertEquals("1600", text(info, R.id.rating));

        ((TextView) info.findViewById(R.id.messageText)).setText("hello, Robot");
        info.findViewById(R.id.sendMessageButton).performClick();
        ListView chat = info.findViewById(R.id.miniChatView);
        // The newest mini-chat row must contain the line, and getCount() > 0 keeps the index from
        // going negative.
        assertTrue(Host.runUntil(() -> chat.getCount() > 0
                && ((ChatLine) chat.getAdapter().getItem(chat.getCount() - 1)).text.contains("hello, Robot"), 5000));

        // Waits a second before the next line, the same pace send() in ChatActivityTest keeps.
        Host.run(1000);
        ((TextView) info.findViewById(R.id.messageText)).setText("/invite"); // the robot opens a table
        info.findViewById(R.id.sendMessageButton).performClick();
        // Robot's Player object from the shared list. Its table becomes non-null once he has
        // opened one.
        Player robot = TCPClient.getSharedClient().getDataProvider().getPlayersList().stream()
                .filter(p -> p.getName().equals("Robot")).findFirst().get();
        assertTrue(Host.runUntil(() -> robot.getTable() != null, 5000));
        // Backing out and opening the details again shows the playing label and the join button.
        info.onBackPressed();
        ChatPlayerInfoActivity again = open(hall, "Robot");
        assertTrue(again.findViewById(R.id.currentlyPlayingLabel).isShown());
        again.findViewById(R.id.joinButton).performClick();
        // Joining puts the user at a table, seen when getMyTable turns non-null.
        assertTrue(Host.runUntil(() -> TCPClient.getSharedClient().getDataProvider().getMyTable() != null, 5000));
    }

    @Test
    public void ownDetailsShowTheFlagAndAPlayerWhoLeftClosesTheScreen() {
        MainHallActivity hall = Host.login("chad", "secret");
        ChatPlayerInfoActivity info = open(hall, "chad");
        // chad's own country differs from Robot's, and the flag image must hold a drawable.
        assertTrue(Host.runUntil(() -> text(info, R.id.country).equals("United Kingdom"), 5000));
        assertNotNull(((ImageView) info.findViewById(R.id.countryFlagImage)).getDrawable());
        info.onBackPressed();
        Host.run(100);

        // the row of a player who has just left: no such pid any more
        hall.startActivity(new Intent(hall, ChatPlayerInfoActivity.class).putExtra("PLAYER_EXTRA", 30000));
        Host.run(300);
        // Within 300 ms the details screen is gone and the main hall is back on top.
        assertTrue(Host.top() instanceof MainHallActivity);
    }

    /** Opens this player's details from the main hall's list of players. */
    private static ChatPlayerInfoActivity open(MainHallActivity hall, String name) {
        ListView list = hall.findViewById(R.id.listView);
        // Waits for more than one row, then skips rows that aren't Player objects and stops at the
        // first with this name.
        assertTrue(Host.runUntil(() -> list.getCount() > 1, 5000));
        int at = 0;
        while (!(list.getAdapter().getItem(at) instanceof Player) || !((Player) list.getAdapter().getItem(at)).getName().equals(name)) at++;
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Host.run(300);
        return (ChatPlayerInfoActivity) Host.top();
    }

    private static String text(ChatPlayerInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
