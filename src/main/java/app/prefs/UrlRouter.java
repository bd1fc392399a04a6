/*
 * Hands URLs from a WebView to other apps. handleUrl parses the URL as an intent and starts a
 * matching activity from the held Activity. When nothing matches, it opens the store page for the
 * intent's package. True means another app was started.
 */
package app.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class UrlRouter {
    /**
     * Matches whole strings that begin with http, https, ftp or file plus "://", or with inline,
     * data, about or javascript plus ":", or that contain a colon followed later by "@", such as
     * "mailto:a@b".
     */
    public static final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|ftp|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public Activity activity = null;

    public UrlRouter(Activity activity) {
        this.activity = activity;
    }

    public boolean isUrl(String url) {
        if (urlPattern.matcher(url.toLowerCase()).matches()) {
            return true;
        }
        return false;
    }

    public boolean shouldOverrideUrl(WebView view, String url, int requestCode) {
        return this.handleUrl(view, url, false, requestCode);
    }

    public final boolean handleUrl(WebView view, String url, boolean forceAllow, int requestCode) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return forceAllow;
        }
        // With the component and selector cleared, the URL cannot name a specific class, and the
        // target is resolved only from action, data and categories.
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            // forceAllow decides the result whenever no app takes the URL: on a parse failure, on
            // no match, or on a failed start.
            return openMarket(intent) || forceAllow;
        }
        try {
            if (requestCode == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return forceAllow;
        }
    }

    /**
     * Works only when the intent carries a package; returns false when there is none or no app
     * handles the market link.
     */
    public final boolean openMarket(Intent intent) {
        String packageName = intent.getPackage();
        if (packageName != null) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            try {
                activity.startActivity(marketIntent);
                return true;
            } catch (ActivityNotFoundException e) {
            }
        }
        return false;
    }

}
