/*
 * Checks the balance statement reached from the hall's ticket box. After two extra transactions
 * are added in the store, the screen must list three rows, sum the additions and withdrawals, and
 * show the balances at both ends of the range. Clicking a row must open its match page. Moving the
 * range to a month with no transactions must empty the statement.
 */
package com.syvavex.base.manageaccount;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.support.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;
import standin.StandIn;
import standin.host.Host;

import static com.syvavex.base.manageaccount.ManageAccountActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BalanceActivityTest {

    @Test
    public void statementSumsItsRowsAndOpensAMatchPage() {
        Store store = StandIn.start().store;
        // Adds a prize of 5.5 and a fee of -2.25 before login; the third listed transaction is
        // already on the account.
        store.change(store.byName("ann"), 5.5f, "Tournament prize", "tourney", "502");
        store.change(store.byName("ann"), -2.25f, "Match fee", "match", "77");
        Host.login("ann", "secret").findViewById(R.id.ticketBox).performClick();
        // Waiting for a non-empty total label ensures the statement has loaded before the labels
        // are read.
        assertTrue(Host.runUntil(() -> Host.top() instanceof BalanceActivity && text(R.id.totalLabel).length() > 0, 5000));
        BalanceActivity balance = (BalanceActivity) Host.top();
        // The start date is read from the field instead of being computed, so the header check
        // does not depend on the default range; today's date uses the activity's own formatter.
        String today = BalanceActivity.df.format(new java.util.Date()), from = balance.startEdit.getText().toString();
        assertEquals("Transactions: 3", text(R.id.totalLabel));
        assertEquals("Added: 45.50", text(R.id.addedTitcketsLabel));
        assertEquals("Withdrawn: -2.25", text(R.id.withdrawnTitcketsLabel));
        // The closing balance of 43.25 equals Added 45.50 plus Withdrawn -2.25.
        assertEquals("Balance on " + from + ": 40.00. Balance on " + today + ": 43.25.", text(R.id.balance_header_text));

        // The row at position 1 must open a page whose tid parameter is 77, the id given to the
        // match fee.
        shadowOf((ListView) balance.findViewById(android.R.id.list)).performItemClick(1);
        assertTrue(Host.runUntil(() -> Host.top() instanceof WebViewActivity, 5000));
        assertTrue(shadowOf((WebView) Host.top().findViewById(R.id.webview)).getLastLoadedUrl()
                .startsWith("https://www.gaming-site.example/cgi-bin/show_mt.plx?tid=77&partner=GC&a_usr=ann&a_sid="));
        Host.top().finish();

        assertTrue(Host.runUntil(() -> Host.top() == balance, 5000));
        balance.startEdit.performClick();
        // Each picker is set and then confirmed through the latest alert dialog, and the looper
        // runs briefly so the field shows the formatted date.
        balance.startDatePicker.updateDate(2020, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        balance.endEdit.performClick();
        balance.endDatePicker.updateDate(2020, 0, 31);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertEquals("Jan 01 2020", balance.startEdit.getText().toString());
        ManageAccountActivityTest.click(R.string.show);
        // No transaction falls in that month, so after Show the count and the added sum drop to
        // zero.
        assertTrue(Host.runUntil(() -> text(R.id.totalLabel).equals("Transactions: 0"), 5000));
        assertEquals("Added: 0.00", text(R.id.addedTitcketsLabel));
    }
}
