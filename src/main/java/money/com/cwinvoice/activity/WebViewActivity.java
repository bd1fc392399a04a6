package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.InvoiceWebViewClient;
import app.feature.ThemeManager;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

/**
 * One web page of the app's own site under a toolbar, address in the extra "url" and title in
 * "title". InvoiceWebViewClient handles its links, so a page that goes to /invoice/close ends this
 * screen with RESULT_OK.
 */
public class WebViewActivity extends AppCompatActivity {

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
        titleText.setText(getIntent().getStringExtra("title"));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new InvoiceWebViewClient(this, webView));

        AppHelper.loadWebUrl(this, webView, getIntent().getStringExtra("url"));
    }
}
