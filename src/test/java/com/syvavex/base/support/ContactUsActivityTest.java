/*
 * Checks the contact form opened after login. It must fill name, e-mail and login from the
 * account, take a topic from a dialog, and on submit either report the first missing or invalid
 * field or send the message. When the game config asks for logs, the sent message must carry a log
 * of at least one byte and go over https, which is checked against the last contact text the store
 * recorded. The helpers start the form and wait until the e-mail field is filled, and test whether
 * the latest alert dialog shows a given string resource.
 */
package com.syvavex.base.support;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.syvavex.base.GameConfig;
import com.syvavex.base.R;
import com.zenberel.utils.AdvancedLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ContactUsActivityTest {

    /** Opens the form as the help page's link does, once its topics and the account are loaded. */
    private static ContactUsActivity open() {
        Host.top().startActivity(new Intent(Host.top(), ContactUsActivity.class));
        // The wait ends only once the e-mail field is non-empty, so the account data has been
        // filled in before the form is used.
        Host.runUntil(() -> Host.top() instanceof ContactUsActivity
                && text(Host.top().findViewById(R.id.emailEdit)).length() > 0, 10000);
        return (ContactUsActivity) Host.top();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static boolean shows(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is resolved through the dialog's own context; a missing or dismissed
        // dialog counts as not shown.
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString().equals(d.getContext().getString(message));
    }

    @Test
    public void formGoesWithTheLogWhenTheConfigAsksForIt() {
        // The property turns log sending on and is cleared in finally, so it does not reach other
        // tests.
        System.setProperty("standin.sendLogs", "true");
        try {
            // Clearing the static config and deleting its stored file means no earlier config is
            // used; the wait below requires the config loaded after login to ask for logs.
            ReflectionHelpers.setStaticField(GameConfig.class, "currentConfig", null);
            RuntimeEnvironment.getApplication().deleteFile("game_config.data");
            AdvancedLogger.initialize(RuntimeEnvironment.getApplication()); // as at the app's start, in this test's files dir
            Host.login("tom", "secret");
            assertTrue(Host.runUntil(() -> GameConfig.getCurrentConfig().shouldSendLogs(), 10000));
            ContactUsActivity form = open();
            assertEquals("Tom Tanner", text(form.findViewById(R.id.nameEdit)));
            assertEquals("tom@mail.example", text(form.findViewById(R.id.emailEdit)));
            assertEquals("tom", text(form.findViewById(R.id.loginEdit)));
            form.findViewById(R.id.topicEdit).performClick();
            // Confirming the topic dialog with its positive button must leave "Account and login"
            // in the topic field.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run(100);
            assertEquals("Account and login", text(form.findViewById(R.id.topicEdit)));
            ((TextView) form.findViewById(R.id.issueEdit)).setText("Brackets");
            ((TextView) form.findViewById(R.id.commentEdit)).setText("They look fine.");
            form.findViewById(R.id.submitButton).performClick();
            assertTrue(Host.runUntil(() -> shows(R.string.contact_us_submitted), 10000));
            // The recorded text is passed as the assertion message, so a mismatch prints it. The
            // pattern requires the sender, login, topic, issue and comment in order, a log size
            // with no leading zero, and https.
            assertTrue(StandIn.start().store.lastContact, StandIn.start().store.lastContact.matches(
                    "contact message \\d+ from Tom Tanner <tom@mail.example> \\(tom\\), Account and login: Brackets They look fine\\. \\[log [1-9]\\d* bytes\\] over https"));
        } finally {
            System.clearProperty("standin.sendLogs");
            // Reset again so that a config loaded with logs turned on does not carry into later
            // tests.
            ReflectionHelpers.setStaticField(GameConfig.class, "currentConfig", null);
        }
    }

    @Test
    public void missingFieldsAreCaught() {
        Host.login("tom", "secret");
        ContactUsActivity form = open();
        TextView name = form.findViewById(R.id.nameEdit), email = form.findViewById(R.id.emailEdit);
        // Each row holds a name, an e-mail and the expected message. Each row fixes the previous
        // row's problem, so the next check fires, ending with a missing topic.
        Object[][] cases = {{"", "tom@mail.example", R.string.contact_us_please_fill_in_your_name},
            {"Tom", "", R.string.contact_us_please_fill_in_your_e_mail},
            {"Tom", "tom.mail.example", R.string.contact_us_invalid_e_mail},
            {"Tom", "tom@mail.example", R.string.contact_us_please_select_a_topic}};
        for (Object[] c : cases) {
            name.setText((String) c[0]);
            email.setText((String) c[1]);
            form.findViewById(R.id.submitButton).performClick();
            assertTrue(Host.runUntil(() -> shows((Integer) c[2]), 2000));
        }
        // Once a topic is set and the comment is still empty, the comment check is the next one to
        // fire.
        form.findViewById(R.id.topicEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        form.findViewById(R.id.submitButton).performClick();
        assertTrue(Host.runUntil(() -> shows(R.string.contact_us_please_fill_in_your_comment), 2000));
    }
}
