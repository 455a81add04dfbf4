/*
 * Drives the login screen under Robolectric. Each test begins with start, which calls
 * StandIn.start, launches TabBarActivity and takes the login form from the top. The helpers type
 * into fields, click a touchable view by its text, answer the newest message dialog and wait
 * through Host.runUntil for the main hall under a given user. The tests cover a remembered login
 * name, the message for each refused login, the pager after certain logins and the promotion
 * offered to a bonus account.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LoginActivityTest {

    /** The launcher without login extras: the login form. */
    static LoginActivity start() {
        // If anything but the login form ends up on top after the launch, the cast below fails.
        StandIn.start();
        Host.launch(TabBarActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
        return (LoginActivity) Host.top();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the shown view that reads this string. */
    static void click(Activity a, int textId) {
        // getTouchables lists only views that take touches, so plain labels are skipped, and the
        // first view whose text matches wins.
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(textId))) {
                v.performClick();
                return;
            }
        }
        // Failing here names the missing label instead of letting the test go on without the
        // click.
        throw new AssertionError("no button " + a.getString(textId));
    }

    /** Waits for the next message dialog, answers it with its first button and tells its text. */
    static String message() {
        // If no dialog shows within 20 seconds, d below is null.
        Host.runUntil(() -> dialog() != null, 20000);
        AlertDialog d = dialog();
        String text = shadowOf(d).getMessage().toString();
        Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // A dialog without a visible positive button is dismissed instead, so each call leaves no
        // message on screen.
        if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick(); else d.dismiss();
        Host.run(50);
        return text;
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs are skipped, so a login spinner is not taken for the answer. A
        // dismissed dialog counts as none, so the same message is not read twice.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean inMainHallAs(String user) {
        // All three must hold together: the main hall on top, a current player in the shared
        // TCPClient's DataProvider, and that player named user. The result is what Host.runUntil
        // gives after at most 20 seconds.
        return Host.runUntil(() -> Host.top() instanceof MainHallActivity
                && TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() != null
                && user.equals(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getName()), 20000);
    }

    private static void login(String user, String password) {
        LoginActivity login = start();
        type(login, R.id.loginEdit, user);
        type(login, R.id.passwdEdit, password);
        // Only the click happens here; each caller reads the outcome through message or by waiting
        // for the next screen.
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void loginFromTheFormRemembersTheName() {
        LoginActivity login = start();
        assertNotNull(((ImageView) login.findViewById(R.id.LoginBanner)).getDrawable()); // the banner of assets/ad
        type(login, R.id.loginEdit, "reg_plain");
        type(login, R.id.passwdEdit, "secret");
        ((CheckBox) login.findViewById(R.id.rememberCheckbox)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        // The remember box is ticked before logging in, so the next start can show the saved name.
        assertTrue(inMainHallAs("reg_plain"));

        // A fresh start shows the form again, filled with the remembered name and the box still
        // ticked.
        login = start();
        assertEquals("reg_plain", ((EditText) login.findViewById(R.id.loginEdit)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.rememberCheckbox)).isChecked());
    }

    @Test
    public void loginAnswersShowTheirMessages() {
        // Each refused login starts a new form and is read through the message it shows: an empty
        // password, then a wrong one, then a stopped account.
        login("reg_plain", "");
        assertEquals(string(R.string.login_empty_password), message());
        login("reg_plain", "wrong");
        assertEquals(string(R.string.login_error_auth), message());
        login("reg_stopped", "secret");
        assertEquals(string(R.string.LOGIN_BANNED), message());
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.loginButton).getVisibility()); // the progress gives way
        // After the stopped account, the shared TCPClient is expected to have dropped its
        // connection.
        assertFalse(TCPClient.getSharedClient().isConnected());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the expected answer is no_internet, the message
        // InternetConnection.notifyUserIfNoConnection shows. The saved network is put back
        // afterwards so later logins work.
        shadowOf(cm).setActiveNetworkInfo(null);
        login("reg_plain", "secret");
        assertEquals(string(R.string.no_internet), message());
        shadowOf(cm).setActiveNetworkInfo(network);

        Context app = RuntimeEnvironment.getApplication();
        // A versionName of "0.9" is expected to draw the old-version message. It is set back to
        // "1.0" afterwards.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        login("reg_plain", "secret");
        assertEquals(string(R.string.login_old_version_message), message());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    }

    @Test
    public void pagerMessagesAndChallengesFollowABannedLoginAndTheMainHall() {
        login("reg_banned", "secret");
        // A banned account opens the pager instead of the main hall. Its list must show the hold
        // notice and a sender's name, and closing it leads back to the login form.
        assertTrue(Host.runUntil(() -> Host.top() instanceof PagerActivity, 20000));
        PagerActivity pager = (PagerActivity) Host.top();
        Host.run(100);
        // texts flattens the whole list into lines, so the checks look for substrings anywhere in
        // it.
        String shown = texts(pager.findViewById(R.id.listView));
        assertTrue(shown, shown.contains("Your account is on hold") && shown.contains("bob"));
        click(pager, R.string.close);
        Host.run(100);
        assertTrue(Host.top() instanceof LoginActivity);

        login("reg_paged", "secret"); // no stop: the main hall opens, then the pager over it
        assertTrue(Host.runUntil(() -> Host.top() instanceof PagerActivity, 20000));
        Host.run(100);
        String paged = texts(Host.top().findViewById(R.id.listView));
        assertTrue(paged, paged.contains("The Sunday cup starts at 6PM") && paged.contains("alice"));
        // Closing this pager must leave the main hall on top under reg_paged.
        click(Host.top(), R.string.close);
        assertTrue(inMainHallAs("reg_paged"));
    }

    @Test
    public void loginWithABonusOffersThePromotion() {
        // A bonus account is shown PromotionActivity first. Its subtitle must include the bonus
        // date, and closing it leads on to the main hall.
        login("reg_bonus", "secret");
        assertTrue(Host.runUntil(() -> Host.top() instanceof PromotionActivity, 20000));
        String subtitle = ((TextView) Host.top().findViewById(R.id.subtitle)).getText().toString();
        assertTrue(subtitle, subtitle.contains("Jan 31, 2027"));
        Host.top().findViewById(R.id.close).performClick();
        assertTrue(inMainHallAs("reg_bonus"));
    }

    static String texts(View v) {
        // A TextView gives its own text and stops the recursion. A group gives its children's
        // texts in child order, and any other view gives nothing: a list with rows "a" and "b"
        // yields "a\nb\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
