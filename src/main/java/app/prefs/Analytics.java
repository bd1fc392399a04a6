/*
 * Sends each app event to Firebase Analytics and Flurry at once, building a Firebase bundle and a
 * Flurry property map from the same name and the caller's class name. Flurry must first be started
 * through initAnalytics, which sets the shared initialized flag. Only logReferral checks that flag
 * and starts Flurry on demand, so the other log methods rely on initAnalytics having already run.
 */
package app.prefs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    /**
     * Static, so it lasts for the whole process and nothing resets it; only logReferral reads it.
     */
    public static boolean initialized = false;

    public static void initAnalytics(Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, "YOUR_FLURRY_API_KEY");

        // Set only after build returns, so a throw from the builder leaves it false and
        // logReferral will try again.
        initialized = true;
    }

    public static void logDebugEvent(Context context, String eventName) {
        if (context == null || eventName == null)
            return;

        // Every debug event carries this fixed prefix in both services, which keeps it apart from
        // events sent through logEvent.
        String event = "4.45更新 " + eventName;

        //GA
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, event);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
        mFirebaseAnalytics.logEvent("debug", params);

        Map<String, String> properties = new HashMap<>();
        properties.put("Event", event);
        properties.put("ClassName", context.getClass().getSimpleName());
        FlurryAgent.logEvent("Debug", properties);
    }

    public static void logEvent(Context context, String eventName) {
        if (context == null || eventName == null)
            return;

        //GA
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        mFirebaseAnalytics.logEvent("event", params);

        Map<String, String> properties = new HashMap<>();
        properties.put("Event", eventName);
        properties.put("ClassName", context.getClass().getSimpleName());
        FlurryAgent.logEvent("Event", properties);
    }

    public static void logScreenView(Context context, String eventName) {
        if (context == null || eventName == null)
            return;

        //GA
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        // Unlike logEvent, a screen view also stores the context's class name in the Firebase
        // bundle, not only in the Flurry map.
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, context.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent("view", params);

        Map<String, String> properties = new HashMap<>();
        properties.put("Screen", eventName);
        properties.put("ClassName", context.getClass().getSimpleName());
        FlurryAgent.logEvent("Screen", properties);
    }

    /**
     * Has no null check on its arguments, unlike the other log methods, and sends the referrer URL
     * to both services.
     */
    public static void logReferral(Context context, String eventName, String url) {
        //GA
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "referrer");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        params.putString("referrer_url", url);
        mFirebaseAnalytics.logEvent("referrer", params);

        // Placed after the Firebase call because only Flurry needs this start-up, so a referral
        // that arrives before any other setup still reaches Flurry.
        if(!initialized) {
            Analytics.initAnalytics(context);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("referralEvent", eventName);
        properties.put("referrer_url", url);

        FlurryAgent.logEvent("ReferralEvent", properties);
    }
}
