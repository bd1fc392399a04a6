/*
 * show records the trigger and opens a three-choice dialog. Google reports back through
 * onSignInResult and Facebook through onData; each records the email and calls loginToServer with
 * its provider name. LoginTask then calls onLoginSuccess or onLoginFailure. Fields carry state
 * between these steps, so trigger and email belong to the latest show and sign-in.
 */
package money.com.cwinvoice.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.auth.google.GoogleSignInHelper;
import app.auth.google.LoginTask;
import app.feature.DialogUtils;
import app.prefs.AppHelper;
import app.prefs.StringCipher;

import money.com.cwinvoice.R;
import money.com.cwinvoice.lib.oauth.FacebookHelper;

/**
 * Login prompt offering Google and Facebook sign-in. The signed-in account's token is posted to
 * the app server with LoginTask; on success the login is stored in the default prefs and the
 * listener is told. One instance per activity, because GoogleSignInHelper manages its client with
 * the activity; the activity must pass its onActivityResult on to this.
 */
public class CustomLoginDialog implements GoogleSignInHelper.SignInListener, FacebookHelper.LoginCallback, LoginTask.LoginListener {

    /**
     * Where the login was asked for, handed back to the listener.
     */
    public enum TRIGGER {
        SCAN, MARKET
    }

    /**
     * Called only after the server login succeeds; failures and cancelled sign-ins never reach it.
     */
    public interface LoginListener {
        void onLoggedIn(TRIGGER trigger);
    }

    public AppCompatActivity activity;
    public LoginListener listener;
    public GoogleSignInHelper googleSignInHelper;
    public FacebookHelper facebookHelper;
    /**
     * Set by each show and returned on success; a second show before the first login ends
     * overwrites it.
     */
    public TRIGGER trigger;
    /**
     * Filled from the signed-in account before the server call and saved as keyCWC_email; it keeps
     * the previous sign-in's value until replaced.
     */
    public String email = "";

    public CustomLoginDialog(AppCompatActivity activity, LoginListener listener) {
        this.activity = activity;
        this.listener = listener;
        googleSignInHelper = new GoogleSignInHelper(activity);
        googleSignInHelper.setListener(this);
        facebookHelper = new FacebookHelper(activity, this);
    }

    public void show(TRIGGER trigger, String message) {
        this.trigger = trigger;
        // Choice 1 is Google, 2 Facebook and 0 closes the dialog.
        DialogUtils.showIos3OptionDialog(activity, "會員登入", message, "Google 登入", "Facebook 登入", "取消",
                R.color.ios_system_blue, R.color.ios_system_blue, R.color.ios_system_gray, 1, 2, 0,
                choice -> onChoiceSelected(choice));
    }

    private void onChoiceSelected(int choice) {
        if (choice == 1) {
            // Choice 0, or any value other than 1 and 2, closes without signing in.
            googleSignInHelper.signIn();
        } else if (choice == 2) {
            facebookHelper.logIn(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleSignInHelper.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers, Google first; this class does not filter by request
        // code.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The server URL and app id are not in this copy: AppHelper.serverUrl with a path per
     * provider and the app id placeholder stand in for them.
     */
    public final void loginToServer(String provider, String authToken) {
        new LoginTask(activity, this, true).execute(AppHelper.serverUrl + "/a/login/" + provider, authToken, "YOUR_APP_ID");
    }

    @Override
    public void onSignInResult(boolean success, GoogleSignInAccount account) {
        // A failed Google sign-in ends here, and nothing reaches the listener.
        if (success) {
            email = account.getEmail();
            loginToServer("google", account.getIdToken());
        }
    }

    /**
     * Facebook state changes are not used; only onData moves the login on.
     */
    @Override
    public void onState(FacebookHelper.FBState state) {
    }

    /**
     * A bundle without "token" (login error) or with "error" (profile request failed) ends the
     * login here.
     */
    @Override
    public void onData(Bundle data) {
        if (data.getString("token") != null && !data.containsKey("error")) {
            // The email falls back to empty when the bundle has none.
            email = data.getString("email", "");
            loginToServer("facebook", data.getString("token"));
        }
    }

    /**
     * The token is stored encrypted, the way UserSession.getAccessToken reads it back.
     */
    @Override
    public void onLoginSuccess(String id, String userId) {
        // The prefs are written before the listener is told, so onLoggedIn already sees all four.
        AppHelper.putBooleanPref(activity, "LoginState", true);
        AppHelper.putStringPref(activity, "keyCWC_access_token", StringCipher.encryptAes("", id));
        AppHelper.putStringPref(activity, "key_user_id", userId);
        AppHelper.putStringPref(activity, "keyCWC_email", email);
        // Passes back SCAN or MARKET, whichever the last show was given.
        listener.onLoggedIn(trigger);
    }

    /**
     * LoginTask already shows the failure toast.
     */
    @Override
    public void onLoginFailure(String msg) {
    }
}
