/*
 * Creates a ladder table as chad, finds it in the second tab's list, opens its rating details, and
 * checks the ranks and the ladder and forum links. The table becomes a ladder game by ticking the
 * third of the create screen's middle options, and it is found again by identity in the list
 * adapter. Each link sends an external intent recorded in Host.external, and the last two are
 * checked.
 */
package com.syvavex.base.highscore;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LadderInfoActivityTest {

    @Test
    public void aLadderTablesRatingShowsBothRanksAndTheLadderLinks() {
        MainHallActivity hall = Host.login("chad", "secret");
        // The main hall's parent is the tab bar, used later to switch tabs.
        TabBarActivity bar = (TabBarActivity) hall.getParent();
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_TABLE);
        Host.run(300);
        Activity create = Host.top();
        ((ViewGroup) create.findViewById(R.id.middleOptionsContainer)).getChildAt(2).findViewById(R.id.checkbox).performClick();
        create.findViewById(R.id.createButton).performClick();
        assertTrue(Host.runUntil(() -> TCPClient.getSharedClient().getDataProvider().getMyTable() != null, 5000));
        BaseTable mine = TCPClient.getSharedClient().getDataProvider().getMyTable();
        assertTrue(mine.isLadderGame());

        // Tab index 1 lists the tables, and Host.run(1500) gives it time to fill.
        bar.getTabHost().getTabWidget().getChildAt(1).performClick();
        Host.run(1500);
        ListView list = hall.findViewById(R.id.listView);
        int at = 0;
        while (list.getAdapter().getItem(at) != mine) at++;
        // Clicks the white rating view inside a row view built fresh for that position.
        list.getAdapter().getView(at, null, list).findViewById(R.id.white_rate).performClick();
        Host.run(300);
        LadderInfoActivity ladder = (LadderInfoActivity) Host.top();
        // Waits until the rank text starts with "#" before comparing both positions and the name.
        assertTrue(Host.runUntil(() -> text(ladder, R.id.myPosition).startsWith("#"), 5000));
        assertEquals(text(ladder, R.id.myPosition), text(ladder, R.id.otherPlayerPosition));
        assertEquals("chad", text(ladder, R.id.myName));

        ladder.findViewById(R.id.rulesText).performClick();
        // For each label, the last view with that text is clicked, in case the text also appears
        // elsewhere on the screen.
        for (int button : new int[] {R.string.ladder_button_ladder, R.string.ladder_button_forum}) {
            ArrayList<View> found = new ArrayList<>();
            ladder.getWindow().getDecorView().findViewsWithText(found, ladder.getString(button), View.FIND_VIEWS_WITH_TEXT);
            found.get(found.size() - 1).performClick();
        }
        Host.run(200);
        // Three external intents in all. Entry 0 isn't checked here, and entries 1 and 2 are the
        // ladder and forum pages in click order.
        assertEquals(3, Host.external.size());
        assertTrue(Host.external.get(1).getDataString().startsWith("https://www.boardgames.example/cgi-bin/ladder.plx"));
        assertTrue(Host.external.get(2).getDataString().startsWith("https://www.boardgames.example/cgi-bin/forum.plx"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
