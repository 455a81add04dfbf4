/*
 * Checks that the game screen's menu offers "Send logs" as item 101 and that choosing it sends the
 * combined log as a mail attachment. The logger is initialized first and the user creates a table
 * from the main hall. The menu is then built by calling the game's create and prepare callbacks on
 * a RoboMenu. The last entry in Host.external is taken as the mail intent.
 */
package com.syvavex.base.game;

import android.content.Intent;
import android.net.Uri;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.dominoes.mainhall.CreateTableActivity;
import com.zenberel.utils.AdvancedLogger;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SendLogsTest {

    @Test
    public void gameMenuSendsTheLogFile() throws Exception {
        AdvancedLogger.initialize(RuntimeEnvironment.getApplication()); // as at the app's start, in this test's files dir
        shadowOf(Host.login("tina", "secret")).clickMenuItem(MainHallActivity.MENU_TABLE);
        assertTrue(Host.runUntil(() -> Host.top() instanceof CreateTableActivity, 5000));
        // The create button's id comes from the dominoes app's R class, not the base one.
        Host.top().findViewById(com.galrodex.dominoeslive.R.id.createButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof BaseGameActivity, 5000));
        BaseGameActivity game = (BaseGameActivity) Host.top();
        RoboMenu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        // Prepare runs after create, as on a device, so any items it adds or changes are in place
        // before 101 is looked up.
        game.onPrepareOptionsMenu(menu);
        assertEquals("Send logs", menu.findItem(101).getTitle().toString());

        shadowOf(game).clickMenuItem(101);
        Host.run(100);
        // The newest external intent is the one the menu item just sent.
        Intent mail = Host.external.get(Host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logs@reports.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file must be non-empty and as long as the combined log the game builds.
        assertTrue(log.length() > 0 && log.length() == AdvancedLogger.getCombinedLog(game).length());
    }
}
