/*
 * Reports a silent exception through ACRA, then waits up to 10 seconds for StandIn's store to hold
 * a crash text with that exception. That text must also contain the package header line that
 * createCrashLog writes.
 */
package com.syvavex.base;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import standin.host.Host;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HockeySenderTest {

    @Test
    public void acraSendsItsReportToTheCrashService() {
        StandIn.start();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("board lost"));
        assertTrue(Host.runUntil(() -> StandIn.start().store.lastCrash != null
                && StandIn.start().store.lastCrash.contains("IllegalStateException: board lost"), 10000));
        // The trailing newline checks the "Package: " header as a whole line.
        assertTrue(StandIn.start().store.lastCrash.contains("Package: com.galrodex.dominoeslive\n"));
    }
}
