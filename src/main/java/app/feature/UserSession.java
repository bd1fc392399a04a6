/*
 * Reads and writes the signed-in user's values held in app preferences, and appends the stored
 * access token to URLs. The token is kept encrypted and is decrypted through StringCipher on each
 * read.
 */
package app.feature;

import android.content.Context;

import app.prefs.AppHelper;
import app.prefs.StringCipher;

public class UserSession {
    public static String getBarcode(Context context) {
        // Returns the empty string when no barcode has been saved.
        return AppHelper.getStringPref(context, "barcode", "");
    }

    public static void setBarcode(Context context, String value) {
        AppHelper.putStringPref(context, "barcode", value);
    }

    public static String getVerifyCode(Context context) {
        return AppHelper.getStringPref(context, "verifycode", "");
    }

    public static String getAccessToken(Context context) {
        String accessToken = AppHelper.getStringPref(context, "keyCWC_access_token", "");
        return StringCipher.decryptAes("", accessToken);
    }

    public static boolean isBound(Context context) {
        return AppHelper.getBooleanPref(context, "isBind", false);
    }

    public static boolean isLoggedIn(Context context) {
        return AppHelper.getBooleanPref(context, "LoginState", false);
    }

    public static String appendAccessToken(Context context, String url) {
        // without a url the home page gets the token even when logged out
        if (url == null)
            url = AppHelper.serverUrl;
        else if (!UserSession.isLoggedIn(context))
            return url;

        // Picks the separator from the existing query; e.g. /list?p=1 becomes
        // /list?p=1&access_token= followed by the token.
        url += url.contains("?") ? "&" : "?";
        return url
                .concat("access_token=")
                .concat(UserSession.getAccessToken(context));
    }
}
