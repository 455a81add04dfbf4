/*
 * Sets tournament 501 to start in 12 minutes, logs in, and checks that the main hall's banner
 * names it. It then opens the tournaments list and checks how the list is grouped. The list's
 * adapter gives null for header rows and a Tournament for every other row, so the rows are written
 * out as "| " for each header and the id for each tournament. The expected string has headers at
 * positions 0, 3 and 5. The header at position 3 must carry the started-tournaments title.
 */
package com.syvavex.base.tournament;

import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Tournament;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TournamentsListActivityTest {

    @Test
    public void hallAdvertisesTheNextTournamentAndTheListGroupsThemAll() {
        // The Sprint (501) starts in 12 minutes, however long the tests before took.
        ReflectionHelpers.setField(StandIn.start().store.tourney(501), "start", System.currentTimeMillis() + 12 * 60000);
        MainHallActivity main = Host.login("tom", "secret");
        TournamentCell banner = main.findViewById(R.id.tournamentBanner);
        // The banner is not shown until the next tournament is known, so the test waits for it.
        assertTrue(Host.runUntil(banner::isShown, 10000));
        assertEquals("Sprint", ((TextView) banner.findViewById(R.id.nameView)).getText().toString());

        shadowOf(main).clickMenuItem(MainHallActivity.MENU_TOURNAMENT);
        assertTrue(Host.runUntil(() -> Host.top() instanceof TournamentsListActivity
                && ((ListView) Host.top().findViewById(R.id.listView)).getCount() > 0, 10000));
        ListView list = Host.top().findViewById(R.id.listView);
        String rows = "";
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // For example, a header, then 501, then 502 give "| 501 502 ".
            rows += item == null ? "| " : ((Tournament) item).getTourneyId() + " ";
        }
        // 506 comes before 505, so the string fixes the adapter's exact order, not a sort by id.
        assertEquals("| 501 502 | 503 | 504 506 505 ", rows);
        TournamentHeader started = (TournamentHeader) list.getAdapter().getView(3, null, list);
        assertEquals(main.getString(R.string.tournaments_header_title_started),
                ((TextView) started.findViewById(R.id.titleName)).getText().toString());
        // Position 5 is the third header, so its item is null.
        assertNull(list.getAdapter().getItem(5));
    }
}
