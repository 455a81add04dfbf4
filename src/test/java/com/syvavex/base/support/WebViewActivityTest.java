/*
 * Opens the help page from the main hall's help button, checks that it loads the English help
 * asset, and checks that the linked asset files exist. It then drives the page's WebViewClient
 * with several asset URLs, and shouldOverrideUrlLoading must return true for each. Each URL
 * becomes another action: a terms page loaded into the same view, a mail send intent carrying the
 * login, browser intents for ladder and forum, or another activity of the app.
 */
package com.syvavex.base.support;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.R;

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
public class WebViewActivityTest {

    @Test
    public void helpPageFromTheHallAndItsLinks() throws Exception {
        Host.login("tom", "secret").findViewById(R.id.helpButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof WebViewActivity, 5000));
        WebViewActivity help = (WebViewActivity) Host.top();
        WebView page = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help/en/help.html", shadowOf(page).getLastLoadedUrl());
        for (String file : new String[] {"help.html", "bgrules.html", "ontickets.html"}) {
            // open throws an IOException if the asset is missing, which fails the test; the
            // contents are never read.
            help.getAssets().open("help/en/" + file).close();
        }

        WebViewClient links = shadowOf(page).getWebViewClient();
        assertTrue(links.shouldOverrideUrlLoading(page, "file:///android_asset/help/en/gtc99.html"));
        // The terms link is not sent out as an intent but reloaded into the same WebView, so its
        // last loaded URL changes.
        assertEquals("http://www.gamesite.example/cgi-bin/termsandcond.plx?lang=en", shadowOf(page).getLastLoadedUrl());
        assertTrue(links.shouldOverrideUrlLoading(page, "file:///android_asset/help/en/send_mail.html"));
        Host.run(100);
        // The newest external intent is taken, since earlier steps may have recorded others.
        Intent mail = Host.external.get(Host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("my login tom as"));
        for (String link : new String[] {"ladder", "forum"}) {
            assertTrue(links.shouldOverrideUrlLoading(page, "file:///android_asset/help/en/" + link + ".html"));
            Host.run(100);
            assertTrue(Host.external.get(Host.external.size() - 1).getDataString().startsWith("https://www.gamesite.example/cgi-bin/" + link + ".plx"));
        }
        assertTrue(links.shouldOverrideUrlLoading(page, "file:///android_asset/help/en/more_games.html"));
        assertTrue(Host.runUntil(() -> Host.top() instanceof MoreGamesActivity, 5000));
        // Finishing the more-games screen brings the help page back on top, so the next link's
        // activity becomes the new top.
        Host.top().finish();
        assertTrue(links.shouldOverrideUrlLoading(page, "file:///android_asset/help/en/contact_us.html"));
        assertTrue(Host.runUntil(() -> Host.top() instanceof ContactUsActivity, 5000));
    }
}
