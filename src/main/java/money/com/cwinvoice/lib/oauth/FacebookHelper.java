/*
 * Wraps the Facebook SDK login flow. The constructor registers a callback on the shared
 * LoginManager through a CallbackManager, logIn starts the login, and the host Activity must
 * forward its onActivityResult so that callback fires. On success the listener gets the Login
 * state, then fetchUserProfile shows a non-cancelable progress dialog and asks the Graph API for
 * id, name and email asynchronously. The reply becomes a Bundle holding either profile fields or
 * error text, plus the token, and is passed to LoginCallback.onData. loginState, accessToken and
 * progressDialog are shared between these steps.
 */
package money.com.cwinvoice.lib.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.prefs.AppHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

	private Context context = null;
	private String accessToken = null;
	public enum FBState { Login, Logout };
	public interface LoginCallback {
		public void onState(FBState state);
		public void onData(Bundle data);
	}
	/**
	 * Starts as Logout; only onSuccess sets Login, and cancel, error or logOut set it back to
	 * Logout.
	 */
	private FBState loginState = FBState.Logout;
	private CallbackManager callbackManager;
	private String pendingMessage = null;
	private ProgressDialog progressDialog;

	public FacebookHelper(Context context, final LoginCallback callback) {
		this.context = context;
		// Created before the try, so onActivityResult can use it even if registration fails; it
		// must be the manager that results are forwarded to, or the callback below never runs.
		callbackManager = CallbackManager.Factory.create();
		try {
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					// With a null callback, login results are ignored and loginState is left
					// unchanged.
					if (callback != null) {
						loginState = FBState.Logout;
						callback.onState(loginState);
					}
				}

				@Override
				public void onError(FacebookException error) {
					if (callback != null) {
						// The listener hears of an error twice: first as the Logout state, then as
						// a bundle holding the message under "exception".
						Bundle bundle = new Bundle();
						bundle.putString("exception", error.getLocalizedMessage());
						loginState = FBState.Logout;
						callback.onState(loginState);
						callback.onData(bundle);
					}
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					if (callback != null) {
						loginState = FBState.Login;
						callback.onState(loginState);
						// The profile fetch starts only after the Login state has been reported.
						fetchUserProfile(getContext(), loginResult, callback);
					}
				}

			});
		} catch (FacebookSdkNotInitializedException e) {
			// On an uninitialized SDK no login callback is registered and only a long toast is
			// shown.
			AppHelper.showLongToast(context, "臉書元件初始化失敗，請重新安裝臉書APP");
		}
	}


    private Context getContext()
    {
        return context;
    }
    private ProgressDialog getProgressDialog()
    {
        return progressDialog;
    }
    private void setProgressDialog(ProgressDialog pd)
    {
        progressDialog = pd;
    }
	private Bundle extractProfile(JSONObject json)
    {
        return buildProfileBundle(json);
    }

    private String getAccessToken()
    {
        return accessToken;
    }

	public void fetchUserProfile(final Context context, final LoginResult loginResult, final LoginCallback callback)
    {
        // The field is shared with onCompleted and buildProfileBundle, which dismiss it and set it
        // to null.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("請稍後．．．");
        progressDialog.show();
        // The token string is stored before the request so that onCompleted can attach it under
        // "token".
        accessToken = loginResult.getAccessToken().getToken();
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    public void onCompleted(JSONObject object,
                               GraphResponse response)
                    {
                        Bundle bundle;

                        // A null object means the request failed; the error code and message are
                        // joined as "code : message" under "error".
                        if (object == null) {
                            bundle = new Bundle();
                            bundle.putString("error", response.getError().getErrorCode() + " : " + response.getError().getErrorMessage());
                            if ((getProgressDialog() != null) && (getProgressDialog().isShowing())) {
                                getProgressDialog().dismiss();
                                setProgressDialog(null);
                            }
                        } else {
                            // buildProfileBundle dismisses the progress dialog in its finally
                            // block.
                            bundle = extractProfile(object);
                        }
                        if (loginResult.getRecentlyGrantedPermissions().contains("email")) {
                            bundle.putBoolean("NoEmail", true);
                        }
                        bundle.putString("token", getAccessToken());
                        callback.onData(bundle);
                    }
                });
        Bundle params = new Bundle();
        // Limits the request to the three fields that buildProfileBundle reads.
        params.putString("fields", "id,name,email");
        request.setParameters(params);
        // Returns at once; onCompleted runs later, when the response arrives.
        request.executeAsync();
    }

	private Bundle buildProfileBundle(JSONObject response)
    {
        try
        {
            Bundle bundle = new Bundle();
            if (response != null)
            {
                // "idFacebook" is always written and stays empty when the response has no id.
                String facebookId = "";
                if (response.has("id")) {
                    facebookId = response.getString("id");
                }
                bundle.putString("idFacebook", facebookId);
                if (response.has("name")) {
                    bundle.putString("name", response.getString("name"));
                }
                if (response.has("email")) {
                    bundle.putString("email", response.getString("email"));
                } else {
                    // Marks a response that lacks an email field.
                    bundle.putBoolean("NoEmail", true);
                }
                try {
                    URL profilePicture = new URL("https://graph.facebook.com/" + facebookId + "/picture?width=400&height=400");
                    bundle.putString("profile_pic", profilePicture.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            return bundle;
        }
        catch (JSONException e)
        {
            // A JSONException discards the fields gathered so far and returns null.
            return null;
        }
        finally
        {
            // the profile request is done either way, so the waiting dialog goes
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
	/**
	 * Ends the SDK session and resets local state; no LoginCallback method is called.
	 */
	public void logOut() {
		loginState = FBState.Logout;
		LoginManager.getInstance().logOut();
	}

	/**
	 * Must be called from the host Activity's onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void logIn(Activity activity) {
		// Requests the public_profile, email and user_friends read permissions; the result arrives
		// through the callback registered in the constructor.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
	}

}
