/*
 * Covers the new-player signup screen opened from the login form: one signup that ends logged in
 * to the main hall, and one message for each local or server-side fault. open() waits for the
 * captcha bitmap before returning, and captcha() reads the answer for the screen's captchaKey from
 * the StandIn store, so fill() can be given a correct captcha. The faults are checked in turn on
 * one screen, and each step relies on the fields the earlier steps left behind.
 */
package com.syvavex.base.authorization;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;
import standin.host.Host;

import static com.syvavex.base.authorization.LoginActivityTest.click;
import static com.syvavex.base.authorization.LoginActivityTest.message;
import static com.syvavex.base.authorization.LoginActivityTest.string;
import static com.syvavex.base.authorization.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SignupActivityTest {

    /** The new player button of the login form, once the captcha image is in. */
    private static SignupActivity open() {
        LoginActivity login = LoginActivityTest.start();
        login.findViewById(R.id.newPlayerButton).performClick();
        // The wait's result isn't asserted, so if it times out, the cast below fails or the
        // captcha lookup finds nothing.
        Host.runUntil(() -> Host.top() instanceof SignupActivity
                && ((ImageView) Host.top().findViewById(R.id.captcha)).getDrawable() instanceof BitmapDrawable, 20000);
        return (SignupActivity) Host.top();
    }

    private static void fill(SignupActivity a, String name, String password, String captcha) {
        type(a, R.id.username, name);
        type(a, R.id.passwd, password);
        // Both password fields get the same text, so a mismatch has to be set up with separate
        // type() calls afterwards.
        type(a, R.id.confirm_passwd, password);
        type(a, R.id.captchaText, captcha);
    }

    private static String captcha(SignupActivity a) {
        // Reads the activity's private captchaKey by reflection and looks up the matching answer
        // in the store's captchas map.
        return StandIn.start().store.captchas.get(ReflectionHelpers.<String>getField(a, "captchaKey"));
    }

    @Test
    public void newPlayerSignsUpAndIsLoggedIn() {
        // The install-referrer broadcast names reg_plain as the source, which the screen is
        // expected to show in a disabled recommender field.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium=app&utm_source=reg_plain"));
        SignupActivity signup = open();
        TextView recommender = signup.findViewById(R.id.recommender);
        assertEquals("reg_plain", recommender.getText().toString());
        assertFalse(recommender.isEnabled());

        // Takes the clock's low five digits: a nanoTime of 123456789012 gives 89012 and the name
        // reg_n89012. This keeps repeated runs from reusing a taken name.
        String name = "reg_n" + System.nanoTime() % 100000;
        // alice is an existing account, so the availability note reports it taken before the free
        // name is tried.
        fill(signup, "alice", "pass1", captcha(signup));
        TextView note = signup.findViewById(R.id.checkLoginNote);
        assertTrue(Host.runUntil(() -> note.getText().toString().equals("alice is already taken"), 10000));
        type(signup, R.id.username, name);
        assertTrue(Host.runUntil(() -> note.getText().toString().equals(name + " is available"), 10000));

        // Opens the year dialog and accepts what it preselects, and Host.run(50) lets the choice
        // reach the button's text.
        signup.findViewById(R.id.year).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        Button year = signup.findViewById(R.id.year);
        assertTrue(year.getText().toString().matches("19\\d\\d"));
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_success_message), message());
        // A successful signup also logs the new name in to the main hall.
        assertTrue(LoginActivityTest.inMainHallAs(name));
    }

    @Test
    public void signupShowsTheMessageOfEachFault() {
        SignupActivity signup = open();
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_fill_all), message());
        // A three-letter password with an empty captcha: the password rule is expected to fire
        // before the captcha check.
        fill(signup, "reg_x1", "abc", "");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_reg_passwd_error), message());
        // Confirmation and password now differ, so the confirmation check fails.
        type(signup, R.id.confirm_passwd, "abcd");
        type(signup, R.id.passwd, "abce");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_reg_passwd_confirm_error), message());
        // Matching passwords now pass, and the year, still unset in this test, brings the fill-all
        // message back.
        fill(signup, "reg_x1", "reg_x1", "");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_fill_all), message());
        ((Button) signup.findViewById(R.id.year)).setText("1980");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_reg_captcha_error), message());

        // A wrong but non-empty captcha passes the local check and is refused by the server as a
        // bad captcha.
        type(signup, R.id.captchaText, "x");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_failed_bad_captcha), message());
        // With the right captcha, the password reg_x1 equal to the name reg_x1 is refused as a bad
        // password.
        type(signup, R.id.captchaText, captcha(signup));
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_failed_bad_password), message());
        fill(signup, "alice", "pass1", captcha(signup));
        click(signup, R.string.signup);
        // This message is compared as literal text, not against a resource string.
        assertEquals("The user name alice is already taken.", message());
        fill(signup, "reg_x1", "pass1", captcha(signup));
        ((Button) signup.findViewById(R.id.year)).setText("2020");
        click(signup, R.string.signup);
        assertEquals(string(R.string.signup_failed_too_yong), message());
    }
}
