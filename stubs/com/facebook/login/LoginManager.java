// Stand-in for the Facebook SDK (com.facebook.android:facebook-login, a sign-in service not rebuilt here):
// a login signs in the local account at once and reports it to the registered callbacks.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.LocalFacebookAccount;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoginManager {
    private static LoginManager sInstance;
    private final List<WeakReference<CallbackManagerImpl>> mManagers = new ArrayList<>();

    /** Needs an application context, like the SDK it stands in for. */
    public static synchronized LoginManager getInstance() {
        FacebookSdk.getApplicationContext();
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, callback);
        for (WeakReference<CallbackManagerImpl> ref : mManagers) {
            if (ref.get() == manager) {
                return;
            }
        }
        mManagers.add(new WeakReference<>(manager));
    }

    /** Grants every asked permission ("email" only when the account has one). */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No login screen opens and the activity goes unused; the real manager starts a login
        // activity.
        Set<String> granted = new HashSet<>();
        Set<String> denied = new HashSet<>();
        for (String permission : permissions) {
            if (permission.equals("email") && LocalFacebookAccount.email().isEmpty()) {
                denied.add(permission);
            } else {
                granted.add(permission);
            }
        }
        AccessToken token = new AccessToken(LocalFacebookAccount.token(), LocalFacebookAccount.id(), granted);
        AccessToken.setCurrentAccessToken(token);
        final LoginResult result = new LoginResult(token, granted, denied);
        final List<FacebookCallback<LoginResult>> callbacks = liveCallbacks();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every live manager's login callback is called, not only the one whose activity
                // gets the result.
                for (FacebookCallback<LoginResult> callback : callbacks) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private synchronized List<FacebookCallback<LoginResult>> liveCallbacks() {
        List<FacebookCallback<LoginResult>> out = new ArrayList<>();
        for (Iterator<WeakReference<CallbackManagerImpl>> it = mManagers.iterator(); it.hasNext(); ) {
            CallbackManagerImpl manager = it.next().get();
            if (manager == null) {
                it.remove();
            } else if (manager.getCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE) != null) {
                out.add((FacebookCallback<LoginResult>) manager.getCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE));
            }
        }
        return out;
    }

    public void logOut() {
        // Clears only the token; the real manager also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
