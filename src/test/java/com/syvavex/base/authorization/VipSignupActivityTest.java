/*
 * Exercises the screen shown when an account with an unfinished registration logs in. The tests
 * fill the name, address, email and secret-question fields, accept the terms, submit, and then
 * confirm the email with a code. open() logs in from the form and waits for that screen. pick()
 * drives each picker dialog, whether a scrolling year-style list or a plain item list, and fill()
 * combines it with type(). Results are checked in the StandIn store, whose byName entry gives the
 * saved state, email and confirmation code.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.syvavex.base.R;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.CenteredListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;
import standin.host.Host;

import static com.syvavex.base.authorization.LoginActivityTest.click;
import static com.syvavex.base.authorization.LoginActivityTest.message;
import static com.syvavex.base.authorization.LoginActivityTest.string;
import static com.syvavex.base.authorization.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VipSignupActivityTest {

    /** Logs in from the form as an account whose registration is incomplete: the screen opens. */
    private static VipSignupActivity open(String user) {
        // Both tests use the password "secret" for their accounts, and the confirmation screen
        // expects it again later.
        LoginActivity login = LoginActivityTest.start();
        type(login, R.id.loginEdit, user);
        type(login, R.id.passwdEdit, "secret");
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof VipSignupActivity, 20000));
        return (VipSignupActivity) Host.top();
    }

    /** Opens a picker dialog, scrolls it to this entry and presses OK. */
    private static void pick(Button button, String entry) {
        button.performClick();
        Host.run(50);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CenteredListView list = d.findViewById(R.id.yearPicker);
        // A dialog with a yearPicker list is scrolled to the entry. Any other dialog is a plain
        // item list whose first item is clicked, so there the entry must come first for the check
        // at the end to pass.
        if (list != null) {
            int i = 0;
            while (!entry.equals(list.getAdapter().getItem(i))) i++;
            list.setSelectedIndex(i);
            // A zero fling and a short run give the list time to settle on the chosen index before
            // OK is pressed.
            list.fling(0);
            Host.run(100);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(d).clickOnItem(0);
        }
        Host.run(50);
        // Either path must leave the chosen entry as the button's text.
        assertEquals(entry, button.getText().toString());
    }

    private static void fill(VipSignupActivity a, String email, String zip) {
        type(a, R.id.firstNameEdit, "Rae");
        type(a, R.id.lastNameEdit, "Inkwell");
        pick(a.findViewById(R.id.genderButton), string(R.string.male));
        pick(a.findViewById(R.id.countryButton), "USA");
        // The state is picked after the country USA, and the first test later reads TX back from
        // the store.
        pick(a.findViewById(R.id.stateButton), "TX");
        type(a, R.id.cityEdit, "Austin");
        type(a, R.id.addressEdit, "6 Oak St");
        type(a, R.id.postalCodeEdit, zip);
        type(a, R.id.emailEdit, email);
        type(a, R.id.emailConfirmEdit, email);
        pick(a.findViewById(R.id.secretQuestionButton), "What is your mother's maiden name?");
        type(a, R.id.answerEdit, "Smith");
    }

    @Test
    public void registrationIsCompletedAndTheEmailConfirmed() {
        VipSignupActivity vip = open("reg_incomplete");
        // The zip 73301 is accepted here, while the fault test uses 12 and gets the bad-zip
        // message.
        fill(vip, "rae@mail.example", "73301");
        // Opens the terms page, then backs out to the signup screen before ticking the box.
        vip.findViewById(R.id.termsButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof WebViewActivity, 5000));
        Host.top().onBackPressed();
        Host.run(100);
        ((CheckBox) vip.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(vip, R.string.submit);
        // message() is read twice in a row: the first call gives the congratulations and the
        // second the confirm-required notice.
        assertEquals(string(R.string.vip_signup_congratulations), message());
        assertEquals("TX", StandIn.start().store.byName("reg_incomplete").state);

        assertEquals(string(R.string.confirm_requared_message), message());
        // The confirm-required notice leads on to the confirmation screen.
        assertTrue(Host.runUntil(() -> Host.top() instanceof ConfirmSignupActivity, 5000));
        ConfirmSignupActivity confirm = (ConfirmSignupActivity) Host.top();
        type(confirm, R.id.passEdit, "secret");
        // The right password with a wrong code gives the wrong-code error.
        type(confirm, R.id.codeEdit, "x");
        click(confirm, R.string.submit);
        assertEquals(string(R.string.confirm_email_error_wrong_code), message());
        // The real code comes from the store entry for this account.
        type(confirm, R.id.codeEdit, StandIn.start().store.byName("reg_incomplete").confirmCode);
        click(confirm, R.string.submit);
        assertEquals(string(R.string.confirm_signup_complete), message());
        assertTrue(LoginActivityTest.inMainHallAs("reg_incomplete"));
        // Completing confirmation leaves the typed email saved on the account.
        assertEquals("rae@mail.example", StandIn.start().store.byName("reg_incomplete").email);
    }

    @Test
    public void registrationAndConfirmationShowTheMessageOfEachFault() {
        // Uses the separate account reg_codes, so this test doesn't touch reg_incomplete's state.
        VipSignupActivity vip = open("reg_codes");
        // Submitting an empty form gives the generic validation message.
        click(vip, R.string.submit);
        assertEquals(string(R.string.vip_signup_validation), message());
        // The email "bad" and the zip "12" are both wrong, but the mismatched confirmation email
        // is caught first.
        fill(vip, "bad", "12");
        type(vip, R.id.emailConfirmEdit, "other");
        click(vip, R.string.submit);
        assertEquals(string(R.string.vip_signup_validation2), message());
        // The emails match again but the terms box is still unticked, which gives the third
        // validation message.
        type(vip, R.id.emailConfirmEdit, "bad");
        click(vip, R.string.submit);
        assertEquals(string(R.string.vip_signup_validation3), message());
        ((CheckBox) vip.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(vip, R.string.submit);
        // With the terms accepted, the malformed email gets its own server message. After it is
        // fixed, the short zip is the next fault.
        assertEquals(string(R.string.vip_signup_failed_bad_email), message());
        type(vip, R.id.emailEdit, "rc@mail.example");
        type(vip, R.id.emailConfirmEdit, "rc@mail.example");
        click(vip, R.string.submit);
        assertEquals(string(R.string.vip_signup_failed_bad_zip), message());

        // The confirm button reaches the confirmation screen without submitting the form.
        vip.findViewById(R.id.confirmButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ConfirmSignupActivity, 5000));
        ConfirmSignupActivity confirm = (ConfirmSignupActivity) Host.top();
        // An empty confirmation form reuses the generic validation message.
        click(confirm, R.string.submit);
        assertEquals(string(R.string.vip_signup_validation), message());
        type(confirm, R.id.codeEdit, "123456");
        type(confirm, R.id.passEdit, "wrong");
        click(confirm, R.string.submit);
        assertEquals(string(R.string.confirm_email_error_wrong_auth), message());
        type(confirm, R.id.passEdit, "secret");
        click(confirm, R.string.submit);
        // Even with the right password, the code 123456 gives the wrong-auth error for this
        // account, not the wrong-code one.
        assertEquals(string(R.string.confirm_email_error_wrong_auth), message());
    }
}
