package money.com.cwinvoice.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.prefs.AppHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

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

    public void handleDeepLink(Uri uri) {
        if (uri.getQueryParameter("url") != null) {
            if (uri.getHost().equals("kuo")) {
                String url = uri.getQueryParameter("url");
                String logMsg = "kuo openDeepLink url=" + url;
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("KEYS_URL", url);
                    intent.putExtra("KEYS_TITLE", "Money x 生活市集");
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    AppHelper.showToast(this, e.getMessage());
                    e.printStackTrace();
                }
            }
        } else if (uri.getQueryParameter("sectionid") != null) {
            String logMsg = "openDeepLink sectionid=" + uri.getQueryParameter("sectionid");
        } else {
            String logMsg = "openDeepLink Deep link received - " + uri;
            String uriStr = uri.toString();
            String url = uriStr.substring(uriStr.indexOf("url=") + 4);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("KEYS_URL", url);
            startActivity(intent);
        }
    }
}
