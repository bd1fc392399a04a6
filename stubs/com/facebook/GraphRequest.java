// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// only the "me" request, answered on the main thread from the local account (see LocalFacebookAccount).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    /**
     * The local account's fields named in the "fields" parameter (default "id,name"); an error when
     * the token is not the signed-in one.
     */
    public GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        // The real SDK sends this request's own token to the server; here any token other than the
        // current one fails with code 190.
        if (mAccessToken == null || current == null || !mAccessToken.getToken().equals(current.getToken())) {
            return new GraphResponse(this, null,
                    new FacebookRequestError(190, "OAuthException", "The access token is not the signed-in user's."));
        }
        String fields = mParameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", mAccessToken.getUserId());
                } else if (field.equals("name")) {
                    me.put("name", LocalFacebookAccount.name());
                } else if (field.equals("email") && !LocalFacebookAccount.email().isEmpty()
                        && mAccessToken.getPermissions().contains("email")) {
                    me.put("email", LocalFacebookAccount.email());
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
        }
        return new GraphResponse(this, me, null);
    }

    public void executeAsync() {
        // The lookup itself runs on the main thread; the real SDK makes the network call on a
        // background task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (mCallback != null) {
                    mCallback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }
}
