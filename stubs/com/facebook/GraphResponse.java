// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// a Graph request's JSON answer or error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest mRequest;
    private final JSONObject mJsonObject;
    private final FacebookRequestError mError;

    public GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        mRequest = request;
        mJsonObject = jsonObject;
        mError = error;
    }

    public GraphRequest getRequest() {
        return mRequest;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
