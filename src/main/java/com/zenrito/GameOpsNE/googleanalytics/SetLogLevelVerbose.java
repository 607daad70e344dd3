/*
 * Sets the logger of the given context's shared Google Analytics instance to verbose level.
 */
package com.zenrito.GameOpsNE.googleanalytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;

public class SetLogLevelVerbose {
    public static void Set(Context context) {
        GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }
}
