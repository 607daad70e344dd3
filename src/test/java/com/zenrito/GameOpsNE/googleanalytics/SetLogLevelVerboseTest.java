/*
 * Checks that SetLogLevelVerbose.Set leaves the shared GoogleAnalytics logger at VERBOSE. Reading
 * it back works because getInstance returns the same instance for every context.
 */
package com.zenrito.GameOpsNE.googleanalytics;

import static org.junit.Assert.assertEquals;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetLogLevelVerboseTest {
    @Test
    public void setsTheSharedLoggerToVerbose() {
        SetLogLevelVerbose.Set(RuntimeEnvironment.getApplication());
        assertEquals(Logger.LogLevel.VERBOSE,
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLogger().getLogLevel());
    }
}
