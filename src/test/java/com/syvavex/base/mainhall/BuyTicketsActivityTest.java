/*
 * Drives the ticket-purchase flow end to end under Robolectric. An account that still needs a
 * signature must draw one before the purchase web page opens. A balance change made in the store
 * while that page is open must then appear as a dialog and afterwards as the updated ticket label
 * in the main hall. The static helpers compare that label with the account balance, send synthetic
 * touch events to a view and wait for an alert dialog with a given message, all polling through
 * Host.runUntil so asynchronous work can finish.
 */
package com.syvavex.base.mainhall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.BuyTicketsBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.Account;
import standin.StandIn;
import standin.host.Host;

import static com.syvavex.base.manageaccount.ManageAccountActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BuyTicketsActivityTest {

    /**
     * True only when the label text equals Float.toString of the balance, so a balance of 10 must
     * read "10.0"; any other formatting of the same number fails the comparison.
     */
    static boolean tickets(MainHallActivity main, Account a) {
        return ((TextView) main.findViewById(R.id.ticketLabel)).getText().toString().equals(Float.toString(a.balance));
    }

    static void touch(android.view.View v, int action, float x, float y) {
        // Down time and meta state are fixed at 0, and x and y are relative to the view, so the
        // down, move and up calls below draw one stroke from (20,20) to (120,60).
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static AlertDialog dialog(String message) {
        // Fails the test unless, within 5 seconds, the latest alert dialog carries exactly this
        // message; the dialog is returned so the caller can press a button or dismiss it.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signatureThenTicketPageAndBalanceChangeTold() {
        Account andy = StandIn.start().store.byName("andy");
        // Set before login so that the banner click is expected to lead to the signature screen.
        andy.signNeeded = true;
        MainHallActivity main = Host.login("andy", "secret");
        assertTrue(Host.runUntil(() -> tickets(main, andy), 3000));

        main.findViewById(R.id.syvaVexBanner).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignatureActivity, 5000));
        // Gives the signature screen time to lay out, so the drawing view exists as the first
        // child of its container.
        Host.run(100);
        android.view.View paint = ((ViewGroup) Host.top().findViewById(R.id.paintContainer)).getChildAt(0);
        touch(paint, MotionEvent.ACTION_DOWN, 20, 20);
        touch(paint, MotionEvent.ACTION_MOVE, 120, 60);
        touch(paint, MotionEvent.ACTION_UP, 120, 60);
        click(R.string.signature_submit);
        // The confirmation is closed with its negative button, after which the purchase page must
        // open and the account flag must be cleared.
        dialog(main.getString(R.string.signature_sent)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof BuyTicketsActivity, 5000));
        assertFalse(andy.signNeeded);
        WebView web = Host.top().findViewById(R.id.webView);
        // The URL is lower-cased and only its prefix up to the session id parameter is compared,
        // because the session id differs between logins.
        assertTrue(shadowOf(web).getLastLoadedUrl().toLowerCase().startsWith("https://secure2.boardhall.example/exec/add.plx?partner=aa&a_usr=andy&a_sid="));

        // Changes the balance by 10 on the store side while the purchase page is open.
        StandIn.start().store.change(andy, 10, "Tickets bought", null, null);
        // Advances the main looper by 30 seconds of virtual time, so that delayed work posted
        // there runs before the dialog is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        dialog(main.getString(R.string.reconnection_balance_outdated)).dismiss();
        click(R.string.close);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignatureActivity, 5000));
        // Closing the purchase page brings the signature screen back; finishing it must return to
        // the hall, whose label must then match the new balance.
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == main && tickets(main, andy), 5000));

        // The banner dialog is a second way in, and with the flag now cleared its button must open
        // the purchase page directly.
        BuyTicketsBanner.show(main);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.buyTicketsButton).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof BuyTicketsActivity, 5000));
    }
}
