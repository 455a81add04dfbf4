/*
 * Shared helpers and tests for the account screen and its editors. Every helper acts on
 * Host.top(), the activity in front, so a caller must first wait for the right screen. The open
 * helper waits for the account screen, clicks a button and waits for the editor, and set fills a
 * field. The message helper submits and returns the dialog text, while submit expects a successful
 * return to the account screen. The tests change the account through each editor, check the
 * message each one gives for rejected input, and confirm a new e-mail with its code, which logs
 * the user in again.
 */
package com.syvavex.base.manageaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ManageAccountActivityTest {

    /** Clicks the view of the top activity showing this text (buttons without an id). */
    public static void click(int text) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, and
        // the first match is clicked, so an earlier view whose label contains the same text would
        // be clicked instead; with no match, get(0) throws IndexOutOfBoundsException.
        ArrayList<View> views = new ArrayList<>();
        Host.top().getWindow().getDecorView().findViewsWithText(views, Host.top().getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    public static String text(int id) {
        // Throws if the id is missing on the front activity or the view is not a TextView.
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    /** Opens an editor from the account screen and waits for it. */
    public static Activity open(int button, Class<?> editor) {
        // Fails the test if the account screen is not in front within 5 seconds, so this must only
        // be called from that screen.
        assertTrue(Host.runUntil(() -> Host.top() instanceof ManageAccountActivity, 5000));
        Host.top().findViewById(button).performClick();
        assertTrue(Host.runUntil(() -> editor.isInstance(Host.top()), 5000));
        return Host.top();
    }

    public static void set(int id, String value) {
        ((TextView) Host.top().findViewById(id)).setText(value);
    }

    /** Submits, waits for the message and closes it; returns its text. */
    public static String message(int button) {
        // Clearing the recorded dialogs first means the wait below can only see a dialog raised by
        // this click, not an earlier one.
        ShadowAlertDialog.reset();
        click(button);
        // ProgressDialog extends AlertDialog, so a progress dialog shown while the request runs is
        // skipped until the message dialog arrives.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed before returning, so the next step acts on the editor rather than on the
        // dialog.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    public static String string(int id) {
        return Host.top().getString(id);
    }

    public static void submit() {
        // Expects the editor to close on success; any error dialog instead leaves it in front, and
        // the wait fails.
        click(R.string.submit);
        assertTrue(Host.runUntil(() -> Host.top() instanceof ManageAccountActivity, 5000));
        // Half a second lets the account screen reload the changed values before its labels are
        // read.
        Host.run(500);
    }

    @Test
    public void editorsChangeTheAccount() throws Exception {
        Host.login("ann", "secret").findViewById(R.id.userNameLabel).performClick();
        // Waiting for the login label ensures the account data is shown, not just the screen.
        assertTrue(Host.runUntil(() -> Host.top() instanceof ManageAccountActivity && text(R.id.loginLabel).equals("ann"), 5000));
        assertEquals("3 Pine St, Denver", text(R.id.addressLabel));
        assertNotNull(((ImageView) Host.top().findViewById(R.id.userIcon)).getDrawable());

        open(R.id.nameButton, ChangeNameActivity.class);
        set(R.id.firstNameEdit, "Anne");
        submit();
        assertEquals("Anne Adams", text(R.id.nameLabel));

        open(R.id.addressButton, ChangeAddressActivity.class);
        assertEquals("80202", text(R.id.postalCodeEdit));
        set(R.id.cityEdit, "Boulder");
        set(R.id.postalCodeEdit, "8030");
        // A four-digit postal code gets the wrong-zip message, and the five-digit code below is
        // accepted.
        assertEquals(string(R.string.change_address_error_wrong_zip), message(R.string.submit));
        set(R.id.postalCodeEdit, "80301");
        submit();
        assertEquals("3 Pine St, Boulder", text(R.id.addressLabel));

        open(R.id.iconButton, ChangeIconActivity.class).findViewById(R.id.imageView9).performClick();
        submit();
        // Expects the stored avatar index to be 9 after imageView9 is chosen.
        assertEquals(10, StandIn.start().store.byName("ann").avatar + 1);

        open(R.id.questionButton, ChangeQuestionActivity.class).findViewById(R.id.questionButton).performClick();
        // The question picker is a list dialog, and the label must later show
        // secretQuestionsList[2] for item 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        set(R.id.answerEdit, "Rex");
        submit();
        assertEquals(ManageAccountActivity.secretQuestionsList[2], text(R.id.questionLabel));

        Activity icon = open(R.id.iconButton, ChangeIconActivity.class);
        click(R.string.change_icon_choose);
        // Instead of a real picker, the test writes a 64 by 64 PNG into the cache directory and
        // returns its file Uri as the result of the intent the choose button started.
        File picture = new File(icon.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(icon).receiveResult(shadowOf(icon).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        submit();
        assertNotNull(StandIn.start().store.byName("ann").face);
    }

    @Test
    public void anAvatarPastTheBuiltInOnesIsDownloaded() {
        // With the avatar index set to 30, the account screen must still end up with an icon
        // drawable.
        StandIn.start().store.byName("reg_plain").avatar = 30;
        Host.login("reg_plain", "secret").findViewById(R.id.userNameLabel).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ManageAccountActivity && text(R.id.loginLabel).equals("reg_plain"), 5000));
        assertNotNull(((ImageView) Host.top().findViewById(R.id.userIcon)).getDrawable());
    }

    @Test
    public void editorsMapResultCodesToMessages() {
        Host.login("andy", "secret").findViewById(R.id.userNameLabel).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ManageAccountActivity && text(R.id.loginLabel).equals("andy"), 5000));

        open(R.id.loginButton, ChangeLoginActivity.class);
        set(R.id.loginEdit, "1x");
        // Each of the three rejected logins must produce its own distinct message.
        assertEquals(string(R.string.change_login_error_restrictions), message(R.string.submit));
        set(R.id.loginEdit, "admin7");
        assertEquals(string(R.string.change_login_error_not_available), message(R.string.submit));
        set(R.id.loginEdit, "alice");
        assertEquals(string(R.string.change_login_error_is_already_in_use), message(R.string.submit));
        // The rejected login must not have been saved in the form's stored login.
        assertNotEquals("alice", Host.top().getSharedPreferences("LOGIN_USERNAME", 0).getString("LOGIN_USERNAME", null)); // the form's saved login
        set(R.id.loginEdit, "Andy");
        // The new login differs only in case and is accepted; reopening the editor right away must
        // then give the once-per-7 message.
        submit();
        assertEquals("Andy", text(R.id.loginLabel));
        open(R.id.loginButton, ChangeLoginActivity.class);
        assertEquals(string(R.string.change_login_error_once_per_7), message(R.string.submit));
        Host.top().finish();

        open(R.id.passwdButton, ChangePasswordActivity.class);
        // Empty fields give error1 and a mismatched confirmation gives error2; the
        // wrong-old-password and success messages are compared as literal text, not as resources.
        assertEquals(string(R.string.change_password_error1), message(R.string.submit));
        set(R.id.oldPasswordEdit, "wrong");
        set(R.id.newPasswordEdit, "secret");
        set(R.id.confirmNewPasswordEdit, "secret2");
        assertEquals(string(R.string.change_password_error2), message(R.string.submit));
        set(R.id.confirmNewPasswordEdit, "secret");
        assertEquals("The old password is wrong.", message(R.string.submit));
        set(R.id.oldPasswordEdit, "secret");
        assertEquals("Your password has been changed.", message(R.string.submit));
        Host.top().finish();

        open(R.id.addressButton, ChangeAddressActivity.class);
        set(R.id.cityEdit, "");
        assertEquals(string(R.string.change_address_error_wrong_address), message(R.string.submit));
        Host.top().finish();

        open(R.id.emailButton, ChangeEmailActivity.class);
        set(R.id.emailEdit, "andy@");
        assertEquals(string(R.string.change_email_error_wrong_email), message(R.string.submit));
        set(R.id.emailEdit, "andy@new.example");
        submit();
        // After the e-mail change, the account shows the new address and a visible verify button.
        assertEquals("andy@new.example", text(R.id.verifyLabel));
        assertTrue(Host.top().findViewById(R.id.verifyButton).isShown());

        open(R.id.verifyButton, ConfirmSignupActivity.class);
        set(R.id.codeEdit, "1");
        set(R.id.passEdit, "secret");
        assertEquals(string(R.string.confirm_email_error_wrong_code), message(R.string.submit));
        set(R.id.codeEdit, StandIn.start().store.byName("andy").confirmCode);
        set(R.id.passEdit, "wrong");
        assertEquals(string(R.string.confirm_email_error_wrong_auth), message(R.string.submit));
        set(R.id.passEdit, "secret");
        assertEquals(string(R.string.confirm_signup_complete), message(R.string.submit));
        assertEquals("andy@new.example", StandIn.start().store.byName("andy").email);

        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        // The pid is captured before confirming, so the wait can tell the new login apart from the
        // old one.
        int pid = data.getCurrentPlayer().getPid();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // logs in again
        assertTrue(Host.runUntil(() -> data.getCurrentPlayer() != null && data.getCurrentPlayer().getPid() != pid
                && data.getPlayer(pid) == null, 5000)); // the old connection's row is gone
    }
}
