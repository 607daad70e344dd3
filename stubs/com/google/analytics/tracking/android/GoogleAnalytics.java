// Stand-in for the Google Analytics v3 SDK's GoogleAnalytics, which the game brings and no registry
// serves. Only the members that the library calls: one shared instance and its Logger.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
