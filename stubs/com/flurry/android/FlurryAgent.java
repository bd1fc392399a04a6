// Stand-in for the Flurry SDK (com.flurry.android:analytics, not served by Maven Central): nothing
// leaves the device; with logging enabled each event is written to logcat.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled) {
            Log.i(TAG, "logEvent " + eventId + " " + parameters);
        }
    }

    public static class Builder {
        private boolean mLogEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            sLogEnabled = mLogEnabled;
            if (sLogEnabled) {
                Log.i(TAG, "session started for " + context.getPackageName());
            }
        }
    }
}
