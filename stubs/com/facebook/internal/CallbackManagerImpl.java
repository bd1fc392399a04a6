// Stand-in for the Facebook SDK (com.facebook.android:facebook-core, a sign-in service not rebuilt here):
// one manager's callbacks by request code (login/share call them directly; nothing is pending).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    private final Map<Integer, FacebookCallback<?>> mCallbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, FacebookCallback<?> callback) {
        mCallbacks.put(requestCode, callback);
    }

    public synchronized FacebookCallback<?> getCallback(int requestCode) {
        return mCallbacks.get(requestCode);
    }

    /** Nothing to hand on: results were already delivered when the login or share ran. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; the real manager returns true when a registered callback handled the
        // result.
        return false;
    }
}
