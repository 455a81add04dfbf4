/*
 * Checks that joining a table that has a cost goes through the terms screen. Its play button stays
 * disabled until the agreement box is ticked, and accepting must seat the current player at a
 * table. A recursive view search finds the first paid row in the hall.
 */
package com.syvavex.base.mainhall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PaidTableTermsTest {

    private static MainHallRow paidRow(View v) {
        // Depth-first search returning the first MainHallRow whose option cost is above zero. It
        // returns null when no such row exists yet, which lets the wait below poll it repeatedly.
        if (v instanceof MainHallRow && ((MainHallRow) v).getRowItem().getOpt().cost > 0) return (MainHallRow) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MainHallRow row = paidRow(((ViewGroup) v).getChildAt(i));
            if (row != null) return row;
        }
        return null;
    }

    @Test
    public void paidTableIsJoinedOnlyAfterTheTermsAreAccepted() {
        MainHallActivity hall = Host.login("reg_plain", "secret");
        Host.runUntil(() -> !TabBarActivity.isProgressViewVisible(), 5000);
        // Sends the invite1 command as a COMMAND message with id -1 on the shared client; the next
        // line waits up to 10 seconds for a paid row to appear.
        TCPClient.getSharedClient().sendMessage(-1, "/invite1", DataProvider.MessageType.COMMAND.value);
        assertTrue(Host.runUntil(() -> paidRow(hall.getWindow().getDecorView()) != null, 10000));
        paidRow(hall.getWindow().getDecorView()).getWhitePlayButton().performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof TermsActivity, 5000));

        TermsActivity terms = (TermsActivity) Host.top();
        View play = terms.findViewById(R.id.playButton);
        assertFalse(play.isEnabled());
        ((CheckBox) terms.findViewById(R.id.agreeCheckbox)).setChecked(true);
        play.performClick();
        // Both conditions must hold: the terms screen has left the top, and the current player has
        // a table.
        assertTrue(Host.runUntil(() -> !(Host.top() instanceof TermsActivity)
                && TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getTable() != null, 10000));
    }
}
