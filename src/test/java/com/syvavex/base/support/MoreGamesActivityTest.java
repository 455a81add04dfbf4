/*
 * Logs in, opens the more-games screen from the main hall's menu, and waits until its grid holds
 * three entries and the second cell's icon has loaded. It then registers a launcher activity and a
 * package for the game at position 1, signed with the same signature as the app's own package, and
 * clicks cells 1 and 0. The first click is expected to launch that game with the login and
 * password as extras. The second is expected to open a market details page, so the external
 * intents recorded by Host are checked in that order.
 */
package com.syvavex.base.support;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;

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
public class MoreGamesActivityTest {

    @Test
    public void listFromTheServerLaunchesAGameOrItsStorePage() {
        shadowOf(Host.login("tom", "secret")).clickMenuItem(MainHallActivity.MENU_MORE_GAMES);
        // The grid is looked up only after the top activity is known to be the more-games screen,
        // so the cast cannot fail here; 3 is how many games the list must show.
        assertTrue(Host.runUntil(() -> Host.top() instanceof MoreGamesActivity
                && ((GridView) Host.top().findViewById(R.id.gridView)).getCount() == 3, 10000));
        MoreGamesActivity games = (MoreGamesActivity) Host.top();
        GridView grid = games.findViewById(R.id.gridView);
        // getView with a null convertView builds a fresh cell for position 1, and that same cell
        // object is passed to both clicks below.
        MoreGamesCell cell = (MoreGamesCell) grid.getAdapter().getView(1, null, grid);
        assertEquals("Cribbage\nLive", ((TextView) cell.findViewById(R.id.nameView)).getText().toString());
        // The icon arrives after the name, so the test waits for a drawable instead of asserting
        // at once.
        assertTrue(Host.runUntil(() -> ((ImageView) cell.findViewById(R.id.iconView)).getDrawable() != null, 10000));

        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.studioa.cribbage";
        installed.activityInfo.name = "com.studioa.cribbage.Start";
        shadowOf(games.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.studioa.cribbage"), installed);
        // A game of the same maker is signed with the app's own key, and so it gets the login.
        Signature key = new Signature("0a0b");
        // The app's own package info gets the same signature, so the two packages match by
        // signature.
        shadowOf(games.getPackageManager()).getInternalMutablePackageInfo(games.getPackageName()).signatures = new Signature[] {key};
        PackageInfo cribbage = new PackageInfo();
        cribbage.packageName = "com.studioa.cribbage";
        cribbage.signatures = new Signature[] {key};
        shadowOf(games.getPackageManager()).installPackage(cribbage);
        // Position 1 has an installed package with a launcher intent and position 0 has none,
        // which is why external[0] is the launch and external[1] the market URI.
        grid.performItemClick(cell, 1, 0);
        grid.performItemClick(cell, 0, 0);
        // Lets queued work run so both intents reach Host.external before they are read.
        Host.run(100);
        assertEquals("com.studioa.cribbage.Start", Host.external.get(0).getComponent().getClassName());
        assertEquals("tom", Host.external.get(0).getStringExtra("login"));
        assertEquals("secret", Host.external.get(0).getStringExtra("password"));
        assertEquals("market://details?id=com.studioa.backgammonlive", Host.external.get(1).getDataString());
    }
}
