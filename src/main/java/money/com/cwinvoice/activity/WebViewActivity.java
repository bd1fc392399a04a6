/*
 * Differs from WebActivity only in its client: createWebViewClient gives InvoiceWebViewClient this
 * activity and the webView that onCreate has already bound.
 */
package money.com.cwinvoice.activity;

import android.webkit.WebViewClient;

import app.feature.InvoiceWebViewClient;

/**
 * One web page of the app's own site under a toolbar, address in the extra "url" and title in
 * "title". InvoiceWebViewClient handles its links, so a page that goes to /invoice/close ends this
 * screen with RESULT_OK.
 */
public class WebViewActivity extends WebActivity {

    @Override
    public WebViewClient createWebViewClient() {
        return new InvoiceWebViewClient(this, webView);
    }
}
