// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, a sign-in service not rebuilt here):
// an Api.Client the real GoogleApiClient connects at once, and a sign-in that returns a local account.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The local account comes from the Java system properties google.account.id, google.account.email,
 * google.account.name and google.account.idtoken (plain defaults when unset).
 */
public final class LocalSignInClient implements Api.Client {
    public static final Api.ClientKey<LocalSignInClient> KEY = new Api.ClientKey<>();
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID_TOKEN = "local.signin.idToken";
    private static final String EXTRA_EMAIL = "local.signin.email";
    /** Last sign-in request, used when the result intent does not carry it back. */
    private static Intent sLastRequest;

    private final Context mContext;
    private final Looper mLooper;
    private final GoogleSignInOptions mOptions;
    private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
    private volatile boolean mConnected;

    LocalSignInClient(Context context, Looper looper, GoogleSignInOptions options, GoogleApiClient.ConnectionCallbacks callbacks) {
        mContext = context;
        mLooper = looper;
        mConnectionCallbacks = callbacks;
        mOptions = options == null ? GoogleSignInOptions.DEFAULT_SIGN_IN : options;
    }

    public static final class Builder extends Api.AbstractClientBuilder<LocalSignInClient, GoogleSignInOptions> {
        @Override
        public LocalSignInClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
                                             GoogleApiClient.ConnectionCallbacks callbacks,
                                             GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new LocalSignInClient(context, looper, options, callbacks);
        }
    }

    /** The intent carries what the options ask for: an id token, the email. */
    @Override
    public Intent getSignInIntent() {
        boolean email = false;
        for (Scope scope : mOptions.getScopes()) {
            email |= "email".equals(scope.getScopeUri());
        }
        // The library's intent opens Google's account picker. This one only carries the two
        // booleans that getSignInResultFromIntent reads back, and it is also kept in sLastRequest
        // for a result intent that lacks them.
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(mContext.getPackageName())
                .putExtra(EXTRA_ID_TOKEN, mOptions.isIdTokenRequested())
                .putExtra(EXTRA_EMAIL, email);
        synchronized (LocalSignInClient.class) {
            sLastRequest = intent;
        }
        return intent;
    }

    /** The local account, with id token and email only when the request asked for them. */
    static GoogleSignInAccount localAccount(Intent request, Set<Scope> scopes) {
        String id = System.getProperty("google.account.id", "100000000000000000001");
        String email = System.getProperty("google.account.email", "local.user@example.com");
        String name = System.getProperty("google.account.name", "Local User");
        // The id token is this plain string, not a JWT signed by Google. The expiry passed below
        // is one hour (3600 s) after now.
        String idToken = System.getProperty("google.account.idtoken", "local-google-id-token-" + id);
        boolean wantToken = request == null || request.getBooleanExtra(EXTRA_ID_TOKEN, true);
        boolean wantEmail = request == null || request.getBooleanExtra(EXTRA_EMAIL, true);
        int space = name.indexOf(' ');
        String given = space < 0 ? name : name.substring(0, space);
        String family = space < 0 ? null : name.substring(space + 1);
        // play-services-base's own factory: (id, idToken, email, displayName, givenName, familyName,
        // photoUrl, expiration in epoch seconds, obfuscated id, granted scopes)
        return GoogleSignInAccount.zaa(id, wantToken ? idToken : null, wantEmail ? email : null, name, given, family,
                null, System.currentTimeMillis() / 1000L + 3600L, id, scopes);
    }

    public static final class SignInApi implements GoogleSignInApi {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return client.getClient(KEY).getSignInIntent();
        }

        /** Always a success with the local account, for the request the intent (or the last sign-in) made. */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            Intent request = data != null && data.hasExtra(EXTRA_ID_TOKEN) ? data : null;
            synchronized (LocalSignInClient.class) {
                if (request == null) {
                    request = sLastRequest;
                }
            }
            Set<Scope> scopes = new HashSet<>();
            if (request != null && request.getBooleanExtra(EXTRA_EMAIL, false)) {
                scopes.add(new Scope("email"));
            }
            // Always a success, never the cancelled or failed status the library can report.
            return new GoogleSignInResult(localAccount(request, scopes), Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            synchronized (LocalSignInClient.class) {
                // Signing out only forgets the last request; revokeAccess does the same, where the
                // library also revokes the granted access.
                sLastRequest = null;
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            return signOut(client);
        }
    }

    /**
     * Connected at once: the GoogleApiClient is told on its own looper's thread, as it requires,
     * first that the (local) service is bound, then that this client is connected.
     */
    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        // Nothing is bound and connecting cannot fail, where the library binds to Google Play
        // services; both steps simply run on the client's looper.
        final Handler handler = new Handler(mLooper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnected && mConnectionCallbacks != null) {
                            mConnectionCallbacks.onConnected(null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    @Override
    public void disconnect(String reason) {
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isConnecting() {
        // Always false, even between connect and its posted callback, where the library reports
        // connecting while it binds.
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("LocalSignInClient connected=").append(String.valueOf(mConnected)).println();
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return mContext.getPackageName();
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        // No Google Play services are needed here, unlike the library's clients.
        return false;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
