/*
 * Reads the Play install referrer once, turns it into a "安裝(...)" source label, stores that label
 * under "referrer" and logs it to Analytics. trackInstall connects to InstallReferrerClient only
 * while "referrer_sent" is unset, and sets that flag only after a successful read, so a failed
 * attempt is retried on a later call. parseReferrer URL-decodes the whole string, splits it into
 * key/value pairs, and chooses the label from them.
 */
package app.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Class to keep and easily retrieve referrer data from other classes.
 */
public class InstallReferrerTracker {

    public static String getReferrer(SharedPreferences prefs, String referrerString) {
        return parseReferrer(prefs, referrerString);
    }

    public static String parseReferrer(SharedPreferences prefs, String referrerString) {
        try {
            // If the whole string has a bad escape, it is kept undecoded and parsing goes on with
            // the raw text.
            referrerString = URLDecoder.decode(referrerString, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        HashMap<String, String> referrerMap = new HashMap<>();

        String[] parts = referrerString.split("&");
        SharedPreferences.Editor editor = prefs.edit();
        for (String part : parts) {
            if (TextUtils.isEmpty(part))
                continue;
            String sep = "=";
            // "=" is the separator unless a part has no "=" but does contain "-". For example,
            // "campaignid-123" becomes key "campaignid" with value "123".
            if (!part.contains("=")) {
                if (part.contains("-"))
                    sep = "-";
            }

            // split drops trailing empty strings, so "key=" yields one element and is skipped
            // below. For "a=b=c", only "b" is kept as the value.
            String[] keyValue = part.split(sep);
            if (keyValue.length <= 1)   // value might be empty
                continue;
            try {
                referrerMap.put(
                        URLDecoder.decode(keyValue[0], "UTF-8"),
                        URLDecoder.decode(keyValue[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A "%" the first decode left bare, e.g. "50%off": the pair is kept as it reads.
                referrerMap.put(keyValue[0], keyValue[1]);
            }
        }

        // utm_source takes precedence over campaignid, and the fallback uses the whole decoded
        // string. For example, "utm_source=google&utm_medium=cpc" gives "安裝(google)".
        String source = "";
        if (referrerMap.containsKey("utm_source")) {
            source = "安裝(" + referrerMap.get("utm_source") + ")";
        } else if (referrerMap.containsKey("campaignid")) {
            source = "安裝(AdWords)";
        } else {
            source = "安裝(" + referrerString + ")";
        }

        // Store Referrer in Shared Preferences
        editor.putString("referrer", source);
        editor.apply();
        // apply updates the in-memory preferences at once, so this read returns the label just
        // stored.
        return prefs.getString("referrer", "");
    }

    public static void trackInstall(Context context) {
        // Try to get the referrer and store it in Shared Preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!AppHelper.getBooleanPref(context, "referrer_sent", false)) {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrerUrl = response.getInstallReferrer();
                                String referrer = getReferrer(prefs, referrerUrl);

                                Analytics.logReferral(context, referrer, referrerUrl);
                                // A second fixed event is logged so every successful install read
                                // is also counted in one total.
                                Analytics.logReferral(context, "總安裝數", "總安裝數");
                                AppHelper.putBooleanPref(context, "referrer_sent", true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log(e.toString());
                                Analytics.logEvent(context, "ReferrerClient OK; ReferrerDetails response failed!");
                            }
                            break;


                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            Analytics.logEvent(context, "ReferrerClient failed (Feature not supported)");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            Analytics.logEvent(context, "ReferrerClient failed (Service unavailable)");
                            break;
                    }
                    // Reached after every response code, including ones no case handles, so the
                    // connection is always closed once setup reports back.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
        }
    }

}
