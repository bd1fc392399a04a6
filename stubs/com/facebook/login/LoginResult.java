// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// a completed login: token and the permissions granted/denied by it.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken mAccessToken;
    private final Set<String> mGranted;
    private final Set<String> mDenied;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        mAccessToken = accessToken;
        mGranted = recentlyGrantedPermissions;
        mDenied = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mGranted;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mDenied;
    }
}
