// Stand-in for the Google Analytics v3 SDK's Logger, which the game brings and no registry serves.
// It keeps the level that the library sets, for a run or a test to read back.
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel { VERBOSE }

    private LogLevel logLevel;

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
