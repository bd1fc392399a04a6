// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, a sign-in service not rebuilt here):
// the sign-in Api to add to a GoogleApiClient and the sign-in calls, signing in a local account.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.LocalSignInClient;
import com.google.android.gms.common.api.Api;

/**
 * Both fields sign in a local account through LocalSignInClient instead of Google's service; there
 * is no Credentials Api.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API", new LocalSignInClient.Builder(), LocalSignInClient.KEY);

    public static final GoogleSignInApi GoogleSignInApi = new LocalSignInClient.SignInApi();

    private Auth() {
    }
}
