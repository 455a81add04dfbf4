/*
 * Launches TabBarActivity the way the launcher does and checks that it lands on the login tab.
 * LoginActivity must be current there, with its name field, password field and login button shown.
 * The login screen must also ask for landscape after a configuration change.
 */
package com.syvavex.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.syvavex.base.authorization.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TabBarActivityTest {

    @Test
    public void launcherOpensOnTheLoginTab() {
        TabBarActivity launcher = Host.launch(TabBarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));

        assertEquals("login", launcher.getTabHost().getCurrentTabTag());
        assertTrue(BaseActivity.getCurrentActivity() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) BaseActivity.getCurrentActivity();
        // isShown also needs every ancestor to be visible, so it proves the fields are on screen
        // inside the tab.
        assertTrue(login.findViewById(R.id.loginEdit).isShown());
        assertTrue(login.findViewById(R.id.passwdEdit).isShown());
        // The button is checked by its own visibility only.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());

        // Turned to landscape, the screen stays locked there.
        login.onConfigurationChanged(login.getResources().getConfiguration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, login.getRequestedOrientation());
    }
}
