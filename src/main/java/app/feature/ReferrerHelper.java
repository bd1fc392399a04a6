/*
 * Caches the user's referral data in preferences and builds the LINE share link. fetchReferrerInfo
 * calls InvoiceApi.getReferrerInfo and, on success, stores the code, the followed flag, the raw
 * JSON, the followers array and the array's length; the getters read these back with matching
 * defaults. clearReferrerData writes those same defaults back.
 */
package app.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import invoice.app.core.AppConstants;
import app.prefs.AppHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerHelper {

    public static void clearReferrerData(Context context){
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("key_referrer_code", "");
            editor.putString("key_referrer_detail", "");
            // "[]" matches the getFollowers default, so a cleared value still parses as an empty
            // JSON array.
            editor.putString("key_referrer_followers", "[]");
            editor.putBoolean("key_referrer_is_followed", false);
            editor.putInt("key_referrer_followers_amount", 0);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    public static String getReferrerCode(Context context){
        return AppHelper.getStringPref(context, "key_referrer_code", "");
    }

    public static int getFollowersAmount(Context context) {
        return AppHelper.getIntPref(context, "key_referrer_followers_amount", 0);
    }

    public static String getFollowers(Context context) {
        return AppHelper.getStringPref(context, "key_referrer_followers", "[]");
    }
    public static int getSharePoint(Context context) {
        // Returns 500 when "share_point" has never been stored.
        return AppHelper.getIntPref(context, "share_point", 500);
    }

    public static String buildShareUrl(Context context) {
        // The message is form-encoded, so spaces become "+" and each newline becomes "%0A" in the
        // LINE URL.
        return "line://msg/text/?" + urlEncode(buildShareMessage(context));
    }
    public static boolean isFollowed(Context context) {
        return AppHelper.getBooleanPref(context, "key_referrer_is_followed", false);
    }

    public static void fetchReferrerInfo(final Context context, String accessToken, final ReferrerInfoCallback cb) {
        InvoiceApi.getReferrerInfo(accessToken, new InvoiceApi.JsonCallback() {
            @Override
            public void onResult(boolean success, JSONObject jsonObj) {
                if (success) {
                    try {
                        // A missing field throws part-way through, leaving the earlier preferences
                        // already written. The callback then gets failure with the non-null JSON.
                        AppHelper.putStringPref(context, "key_referrer_code", jsonObj.getString("code"));
                        // Only an is_followed value of exactly 1 counts as followed; any other
                        // integer stores false.
                        AppHelper.putBooleanPref(context, "key_referrer_is_followed", jsonObj.getInt("is_followed")==1);
                        AppHelper.putStringPref(context, "key_referrer_detail", jsonObj.toString());
                        AppHelper.putStringPref(context, "key_referrer_followers", jsonObj.getJSONArray("followers").toString());
                        AppHelper.putIntPref(context, "key_referrer_followers_amount", jsonObj.getJSONArray("followers").length());
                        if(cb!=null)
                            cb.onResult(true,jsonObj);
                        // Returning here keeps the failure callback below from also running after
                        // success.
                        return;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // On request failure the callback always gets null data.
                    jsonObj = null;
                }
                if (cb != null)
                    cb.onResult(false, jsonObj);

            }
        });
    }

    public static String buildShareMessage(Context context) {
        // The share link is appended with no separator after the last line of text.
        return new StringBuffer()
                .append("欸欸~我用這APP對中200元，\n還免費換了超商零食跟抽獎耶！！！\n")
                .append("你快來用用看啦~~~")
                .append(AppConstants.shareLink)
                .toString();
    }

    public static String urlEncode(String s) {
        StringBuffer reqBuffer = new StringBuffer();
        String encoded = "";
        reqBuffer.append(s);
        try {
            encoded = URLEncoder.encode(new String(reqBuffer.toString().getBytes("UTF-8")),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stays the empty string if encoding throws.
        return encoded;
    }

    public interface ReferrerInfoCallback {
        void onResult(boolean success, JSONObject jsonObj);
    }

}
