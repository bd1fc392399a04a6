// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// gives the running application as its context (or the one sdkInitialize was given when there is none).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only keeps the application context; the real SDK also loads settings such as the app id
        // from the manifest here.
        sApplicationContext = context.getApplicationContext();
    }

    /** The running application is read each time: it is the one the process has now. */
    public static synchronized boolean isInitialized() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                sApplicationContext = (Context) app;
            }
        } catch (ReflectiveOperationException ignored) {
            // no running application: keeps what sdkInitialize gave
        }
        return sApplicationContext != null;
    }

    public static Context getApplicationContext() {
        if (!isInitialized()) {
            throw new FacebookSdkNotInitializedException("The Facebook SDK has no application context yet.");
        }
        return sApplicationContext;
    }
}
