/*
 * Logs in, opens the tournaments list, finds the row of tournament 501 and clicks its calculate
 * button. This must open a calculator screen whose WebView loads a URL with that tournament's fee
 * in its query. Clicking the view that follows the WebView in its parent must close the calculator
 * and return to the very same list instance.
 */
package com.syvavex.base.tournament;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Tournament;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TournamentCalculatorActivityTest {

    @Test
    public void calculatorOpensThePageOfTheTournamentAndCloses() {
        shadowOf(Host.login("tom", "secret")).clickMenuItem(MainHallActivity.MENU_TOURNAMENT);
        // The result is not asserted; if the list never fills, no button is clicked and the next
        // assertion fails instead.
        Host.runUntil(() -> Host.top() instanceof TournamentsListActivity
                && ((ListView) Host.top().findViewById(R.id.listView)).getCount() > 0, 10000);
        TournamentsListActivity list = (TournamentsListActivity) Host.top();
        ListView rows = list.findViewById(R.id.listView);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof Tournament t && t.getTourneyId() == 501) {
                // The row is built by getView with a null convertView and is not attached to the
                // list, yet its button's click handler still runs.
                rows.getAdapter().getView(i, null, rows).findViewById(R.id.calculateButton).performClick();
            }
        }
        assertTrue(Host.runUntil(() -> Host.top() instanceof TournamentCalculatorActivity, 5000));
        WebView page = Host.top().findViewById(R.id.webview);
        // fee=2 matches tournament 501's fee.
        assertEquals("http://www.gamesite.example/cgi-bin/calc.plx?fee=2&ps=1&app=1", shadowOf(page).getLastLoadedUrl());

        ((ViewGroup) page.getParent()).getChildAt(1).performClick();
        // Comparing with == shows that the list activity was resumed, not recreated.
        assertTrue(Host.runUntil(() -> Host.top() == list, 5000));
    }
}
