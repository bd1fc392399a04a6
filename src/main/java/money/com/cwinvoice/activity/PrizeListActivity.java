/*
 * Shows a prize list page from the app server in a WebView under a toolbar tinted with the theme's
 * primary color. onCreate binds the views, loads the page and makes the back icon close the
 * screen. It then registers a MessageReceiver for the app's achievement broadcast action, which
 * onDestroy unregisters, so the receiver is active only while this activity exists.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.feature.ThemeManager;
import app.receiver.MessageReceiver;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class PrizeListActivity extends Activity {
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public WebView webView;
    public ImageView backIcon;
    public MessageReceiver achievementReceiver;

    /**
     * Built-in zoom is enabled but the on-screen zoom buttons are hidden.
     */
    public void loadPrizeListPage() {
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setBuiltInZoomControls(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDisplayZoomControls(false);

        // When AppHelper reports no network, the WebView is made invisible, but the page load
        // below is still issued.
        webView.setVisibility(AppHelper.isNetworkAvailable(this) ?
                View.VISIBLE :
                View.INVISIBLE);

        // The URL adds an agent string and the device's Android SDK level as query parameters.
        webView.loadUrl(
            AppHelper.serverUrl + "/invoice-awardslist?agent=CWInvoice/4.92&os=" +
                "Android/" +
                Build.VERSION.SDK_INT);

        // These settings are changed only after loadUrl has been called for the page.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_prize_list);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        webView = (WebView) findViewById(R.id.webview_prize_list);
        backIcon = (ImageView) findViewById(R.id.iv_back);

        toolbar.setBackgroundColor( ContextCompat.getColor(this, ThemeManager.themePrimaryRes) );

        loadPrizeListPage();
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Registered last in onCreate and released in onDestroy; the receiver gets this activity
        // as its context.
        achievementReceiver = new MessageReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("money.com.cwinvoice.ACHIEVEMENT");
        registerReceiver(achievementReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips unregistering when the receiver was never created.
        if (achievementReceiver != null) {
            unregisterReceiver(achievementReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "中獎號碼頁面");
    }
}
