package app.feature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URISyntaxException;

public class LinePayHelper {
    public Activity activity;

    public LinePayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens an intent:// payment link of the mall in the LINE app. Without LINE its store page is
     * opened instead.
     */
    public void openLine(String intentUrl) {
        Intent intent;
        try {
            intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // The parse error goes to Crashlytics as a log line, and the method returns without
            // opening anything.
            FirebaseCrashlytics.getInstance().log(e.toString());
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // LINE 未安裝
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=jp.naver.line.android")));
        }
    }
}
