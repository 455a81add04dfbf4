/*
 * Checks that pressing back in the main hall asks for confirmation to log out. Confirming must
 * return to the login tab, disconnect the shared TCP client and clear the HTTP session.
 */
package com.syvavex.base.mainhall;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LogoutTest {

    @Test
    public void backInTheMainHallLogsOutToTheLoginTab() {
        MainHallActivity hall = Host.login("reg_plain", "secret");
        // Waits for the progress view to disappear before pressing back, so the logout dialog is
        // the latest one shown.
        assertTrue(Host.runUntil(() -> !TabBarActivity.isProgressViewVisible(), 5000));
        hall.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hall.getString(R.string.logout_message), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> Host.top() instanceof LoginActivity, 5000));
        // The login screen is hosted in a TabBarActivity parent, so the current tab tag is read
        // from that parent.
        assertEquals("login", ((TabBarActivity) Host.top().getParent()).getTabHost().getCurrentTabTag());
        assertFalse(TCPClient.getSharedClient().isConnected());
        assertNull(HTTPClient.getInstance().getSession());
    }
}
