/*
 * Reads the title and the address from the launching intent, each trying its KEYS_ key before the
 * plain one, then loads the page through AppHelper.loadWebUrl. A subclass changes link handling
 * only by overriding createWebViewClient. onCreate calls it once, after webView is bound and
 * before the first load.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.ThemeManager;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

/**
 * One web page under a toolbar with its title. The address comes in "KEYS_URL" ("url" when that
 * is missing) and the title in "KEYS_TITLE" ("title"). Links open inside the same WebView.
 */
public class WebActivity extends AppCompatActivity {

    public RelativeLayout toolbar;
    public ImageView backIcon;
    public TextView titleText;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_web);

        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webview);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        String title = getIntent().getStringExtra("KEYS_TITLE");
        // A title under neither key sets null, which leaves the title empty.
        titleText.setText(title != null ? title : getIntent().getStringExtra("title"));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // JavaScript and DOM storage are switched on before the first load, so the very first page
        // already runs with them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Set before loadWebUrl so the first page's links already go through the subclass's
        // client.
        webView.setWebViewClient(createWebViewClient());

        String url = getIntent().getStringExtra("KEYS_URL");
        // With an address under neither key, null is handed on to loadWebUrl.
        if (url == null) {
            url = getIntent().getStringExtra("url");
        }
        AppHelper.loadWebUrl(this, webView, url);
    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient();
    }
}
