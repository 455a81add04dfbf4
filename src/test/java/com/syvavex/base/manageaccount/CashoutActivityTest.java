/*
 * Checks the cash-out screen reached from the account screen. Empty, fractional and over-balance
 * amounts are refused with a message. A valid amount becomes a pending request, is deducted at
 * once and is shown again when the screen reopens. Cancelling the request restores both the
 * balance and the input form.
 */
package com.syvavex.base.manageaccount;

import android.view.View;

import com.syvavex.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import standin.host.Host;

import static com.syvavex.base.manageaccount.ManageAccountActivityTest.message;
import static com.syvavex.base.manageaccount.ManageAccountActivityTest.open;
import static com.syvavex.base.manageaccount.ManageAccountActivityTest.set;
import static com.syvavex.base.manageaccount.ManageAccountActivityTest.string;
import static com.syvavex.base.manageaccount.ManageAccountActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CashoutActivityTest {

    static boolean shown(int id) {
        // Looks the id up on whichever activity is in front, so it throws a NullPointerException
        // if that activity has no such view.
        return Host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void requestIsListedAndCancelled() {
        Host.login("andy", "secret").findViewById(R.id.userNameLabel).performClick();
        // Read before any request, so later checks can compare against it.
        float balance = StandIn.start().store.byName("andy").balance;
        open(R.id.cashoutButton, CashoutActivity.class);
        assertTrue(Host.runUntil(() -> shown(R.id.inputContainer), 5000));

        set(R.id.amountField, "");
        assertEquals(string(R.string.cashout_error4), message(R.string.cashout_perform));
        set(R.id.amountField, "1.5");
        assertEquals(string(R.string.cashout_error4), message(R.string.cashout_perform));
        set(R.id.amountField, "1000");
        // Only the start of this message is compared.
        assertTrue(message(R.string.cashout_perform).startsWith("The amount is above your balance"));
        set(R.id.amountField, "3");
        ManageAccountActivityTest.click(R.string.cashout_perform);
        assertTrue(Host.runUntil(() -> shown(R.id.pendingRequestContainer) && !shown(R.id.inputContainer), 5000));
        // The 3 is taken off as soon as the request is accepted, compared with a 0.001 tolerance
        // for float rounding.
        assertEquals(balance - 3, StandIn.start().store.byName("andy").balance, 0.001);

        Host.top().finish();
        open(R.id.cashoutButton, CashoutActivity.class);
        assertTrue(Host.runUntil(() -> shown(R.id.pendingRequestContainer), 5000));
        assertEquals("3.00", text(R.id.amountValue));
        // The button with the cashout_7 text cancels the pending request, bringing back the input
        // form and the original balance.
        ManageAccountActivityTest.click(R.string.cashout_7);
        assertTrue(Host.runUntil(() -> shown(R.id.inputContainer) && !shown(R.id.pendingRequestContainer), 5000));
        assertEquals(balance, StandIn.start().store.byName("andy").balance, 0.001);
    }
}
