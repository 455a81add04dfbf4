/*
 * Opens the top-players screen from the main hall, waits for its webview field to be set, and
 * checks the HTML last loaded into the WebView after each of three views. shown() reads that HTML
 * from the WebView's Robolectric shadow, so each check sees the most recent loadDataWithBaseURL
 * call.
 */
package com.syvavex.base.highscore;

import android.content.Intent;
import android.webkit.WebView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TopPlayersActivityTest {

    @Test
    public void theTopPlayersPageIsFetchedAndItsThreeTablesShown() {
        MainHallActivity hall = Host.login("chad", "secret");
        hall.startActivity(new Intent(hall, TopPlayersActivity.class));
        Host.run(300);
        TopPlayersActivity top = (TopPlayersActivity) Host.top();
        // Polls the screen's webview field, which the test treats as the sign that the first page
        // is shown.
        assertTrue(Host.runUntil(() -> top.webview != null, 5000));
        assertTrue(shown(top).contains("<th>Rating</th>"));
        // No wait follows these clicks, so each click must load its table straight away.
        top.findViewById(R.id.tourneysButton).performClick();
        assertTrue(shown(top).contains("<th>Wins</th>"));
        top.findViewById(R.id.freeGamesButon).performClick();
        assertTrue(shown(top).contains("chad"));
    }

    private static String shown(TopPlayersActivity top) {
        // getLastLoadDataWithBaseURL() holds the data of the latest load, so earlier tables aren't
        // seen.
        return shadowOf((WebView) top.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }
}
