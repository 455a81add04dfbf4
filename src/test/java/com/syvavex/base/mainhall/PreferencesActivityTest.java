/*
 * Checks that clicking two rows on the preferences screen, opened from the hall's menu, stores
 * booleans under the keys read from the default shared preferences.
 */
package com.syvavex.base.mainhall;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PreferencesActivityTest {

    @Test
    public void switchesAreStoredUnderTheKeysTheAppReads() {
        MainHallActivity main = Host.login("ann", "secret");
        shadowOf(main).clickMenuItem(MainHallActivity.MENU_PREFERENCES);
        assertTrue(Host.runUntil(() -> Host.top() instanceof PreferencesActivity, 5000));
        PreferencesActivity preferences = (PreferencesActivity) Host.top();
        // Rows 4 and 0 are clicked once each; afterwards the chat-blocking key must be true and
        // the move-sound key false.
        shadowOf(preferences.getListView()).performItemClick(4);
        shadowOf(preferences.getListView()).performItemClick(0);
        // Each getBoolean fallback is the opposite of the expected value, so a key that was never
        // written fails its check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("disallowChatMessagesPref", false));
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("soundOnYourMovePref", true));
    }
}
