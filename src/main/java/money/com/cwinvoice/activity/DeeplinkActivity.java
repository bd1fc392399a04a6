/*
 * Receives VIEW deep links and routes them to WebActivity or MainActivity according to their query
 * parameters. It always finishes right afterwards, so it never stays on screen.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.prefs.AppHelper;

import money.com.cwinvoice.R;

/**
 * [描述]: 外部deep link呼叫
 */

public class DeeplinkActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplink);
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                handleDeepLink(uri);
            }
        }
        finish();
    }

    /**
     * A "url" parameter opens WebActivity only for host "kuo" and an address that passes isOwnUrl.
     * A "sectionid" alone starts nothing, and any other link starts MainActivity, adding the
     * address only if it passes isOwnUrl.
     */
    public void handleDeepLink(Uri uri) {
        if (uri.getQueryParameter("url") != null) {
            if ("kuo".equals(uri.getHost())) {
                // getQueryParameter has already decoded the value.
                String url = uri.getQueryParameter("url");
                if (isOwnUrl(url)) {
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("KEYS_URL", url);
                    intent.putExtra("KEYS_TITLE", "Money x 生活市集");
                    startActivity(intent);
                }
            }
        } else if (uri.getQueryParameter("sectionid") != null) {
            // A section id opens nothing.
        } else {
            String uriStr = uri.toString();
            int urlStart = uriStr.indexOf("url=");
            String url = urlStart < 0 ? null : uriStr.substring(urlStart + 4);
            Intent intent = new Intent(this, MainActivity.class);
            if (isOwnUrl(url)) {
                intent.putExtra("KEYS_URL", url);
            }
            startActivity(intent);
        }
    }

    /** Whether url, a path on the app server or a full address, is on the app server or the market's site. */
    private static boolean isOwnUrl(String url) {
        String full = AppHelper.toAbsoluteUrl(url);
        // The added "/" means an address that only begins with the server text, such as a longer
        // host name, does not match; the exact server address does.
        return full != null && (full.equals(AppHelper.serverUrl) || full.startsWith(AppHelper.serverUrl + "/")
                || full.startsWith("https://m.buy123.com.tw/"));
    }
}
