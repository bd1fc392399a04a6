/*
 * Runs Google Sign-In for one AppCompatActivity. The constructor builds a GoogleApiClient that
 * asks for an ID token for the app's server client id and for the email, and ties that client to
 * the activity's lifecycle. signIn shows a blocking progress dialog and launches the sign-in
 * screen. The host activity must pass its onActivityResult calls to this helper, which reads the
 * result, reports it to the SignInListener and closes the dialog. signOut always reports (false,
 * null) to the listener.
 */
package app.auth.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import money.com.cwinvoice.R;

/**
 * The auto-managed client reports unresolved connection errors here; onConnectionFailed only
 * closes the dialog and does not notify the listener.
 */
public class GoogleSignInHelper
        implements GoogleApiClient.OnConnectionFailedListener {
    public Context context = null;
    public ProgressDialog progressDialog;
    public SignInListener listener = null;

    /**
     * enableAutoManage connects and disconnects this client with the activity's lifecycle, so
     * isConnected can be false before onStart or after onStop.
     */
    public GoogleApiClient apiClient;

    public final String cloudPrintUrl = "https://www.googleapis.com/auth/cloudprint";
    public final String gmailSendUrl = "https://www.googleapis.com/auth/gmail.send";

    public final Scope driveAppDataScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public final Scope gmailSendScope = new Scope("https://www.googleapis.com/auth/gmail.send");
    public final Scope cloudPrintScope = new Scope("https://www.googleapis.com/auth/cloudprint");

    /**
     * A success call carries the account; notifyListener makes every failure call carry a null
     * account.
     */
    public interface SignInListener {
        void onSignInResult(boolean success, GoogleSignInAccount account);
    }

    /**
     * The argument is cast to both AppCompatActivity and Activity below, so it must be an Activity of that type.
     */
    public GoogleSignInHelper(AppCompatActivity activity_) {
        // This activity reference is reused as the dialog's context and is cast to Activity in
        // signIn.
        context = activity_;

        // The client id comes from string resources, and requestIdToken asks for an ID token
        // issued for that server client.
        String clientId = context.getResources().getString(R.string.server_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();

        apiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage((AppCompatActivity)context, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * notifyListener calls the listener without a null check, so this must be called before
     * signIn, signOut or any result arrives.
     */
    public void setListener(SignInListener cb_) {
        listener = cb_;
    }

    public boolean isConnected() {
        return apiClient.isConnected();
    }

    /**
     * The dialog opened here stays up until handleSignInResult or onConnectionFailed dismisses it.
     */
    public void signIn() {
        showProgress();

        // The request code 19001 must match the check in onActivityResult, or the result is never
        // handled.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        ((Activity)context).startActivityForResult(signInIntent, 19001);
    }

    /**
     * When the client is connected, the listener is told only after the sign-out callback runs;
     * otherwise it is told at once.
     */
    public void signOut() {
        try {
            if(apiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        try {
                            notifyListener(false, null);
                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                });
            }
            else {
                try {
                    notifyListener(false, null);
                }
                catch (Exception ee2) {
                    ee2.printStackTrace();
                }
            }
        }
        catch (Exception ee1) {
            ee1.printStackTrace();
        }
    }

    /**
     * The dialog is created lazily, cannot be cancelled by the user, and is reused until
     * dismissProgress clears the field.
     */
    public final void showProgress() {
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("請稍後...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        if(context!= null) progressDialog.show();
    }

    /**
     * Clearing the field makes the next showProgress build a fresh dialog; a dialog that is not
     * showing is left as it is.
     */
    public final void dismissProgress() {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public final void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        // A null result (the sign-in screen left without data) is a failed sign-in.
        if(result == null) {
            notifyListener(false, null);
            dismissProgress();
            return;
        }

        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            notifyListener(true, account);
        }
        else {
            notifyListener(false, null);
        }
        // The dialog is dismissed after the listener returns, so the listener runs while the
        // dialog is still on screen.
        dismissProgress();
    }

    /**
     * The account is replaced on failure: notifyListener(false, acct) delivers (false, null).
     */
    public final void notifyListener(boolean success, GoogleSignInAccount account) {
        if(success) {
            listener.onSignInResult(true, account);
        }
        else {
            listener.onSignInResult(false, null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        dismissProgress();
    }

    /**
     * Other request codes are ignored, so the host activity can forward every result here.
     */
    public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        if(requestCode_==19001) {
            com.google.android.gms.auth.api.signin.GoogleSignInResult result =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data_);

            handleSignInResult(result);
        }
    }
}
