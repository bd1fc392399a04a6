// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// holds the application context (taken from the running process when sdkInitialize was not called).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        if (sApplicationContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                sApplicationContext = (Context) app;
            } catch (ReflectiveOperationException ignored) {
                // no running application: stays uninitialized
            }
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
