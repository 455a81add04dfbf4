/*
 * Checks the password-recovery screen reached from the login form's forgot-password button. An
 * empty request, a login paired with another account's email, and the matching pair each show
 * their own message, and the matching pair then returns to the login screen. The helpers click,
 * type, string and message come from LoginActivityTest and are shared by the other authorization
 * tests.
 */
package com.syvavex.base.authorization;

import com.syvavex.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static com.syvavex.base.authorization.LoginActivityTest.click;
import static com.syvavex.base.authorization.LoginActivityTest.message;
import static com.syvavex.base.authorization.LoginActivityTest.string;
import static com.syvavex.base.authorization.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ResetPasswordActivityTest {

    @Test
    public void lostPasswordIsMailedOnlyForTheRightAddress() {
        LoginActivityTest.start().findViewById(R.id.forgotPasswordButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ResetPasswordActivity, 5000));
        ResetPasswordActivity reset = (ResetPasswordActivity) Host.top();
        // Both fields are still empty at this point.
        click(reset, R.string.recover_password_send_request);
        assertEquals(string(R.string.recover_password_fill_all_fields), message());
        type(reset, R.id.loginEdit, "reg_plain");
        type(reset, R.id.emailEdit, "other@mail.example");
        click(reset, R.string.recover_password_send_request);
        // A real login with an email that doesn't belong to it gets the wrong-user-or-email
        // message rather than the fill-all one.
        assertEquals(string(R.string.recover_wrong_user_or_email), message());

        // Only the email changes, and the login typed above stays in its field, so this pairs
        // reg_plain with its own address.
        type(reset, R.id.emailEdit, "reg_plain@mail.example");
        click(reset, R.string.recover_password_send_request);
        assertEquals(string(R.string.recover_password_restored_message) + " reg_plain@mail.example", message());
        // After the success message the recovery screen gives way to the login activity within
        // five seconds.
        assertTrue(Host.runUntil(() -> Host.top() instanceof LoginActivity, 5000));
    }
}
