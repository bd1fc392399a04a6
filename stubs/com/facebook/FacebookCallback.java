// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// the outcome of a login or share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
