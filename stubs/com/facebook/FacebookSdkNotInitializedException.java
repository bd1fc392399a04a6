// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// thrown when the SDK is used before it has an application context.
package com.facebook;

public class FacebookSdkNotInitializedException extends FacebookException {
    public FacebookSdkNotInitializedException(String message) {
        super(message);
    }
}
