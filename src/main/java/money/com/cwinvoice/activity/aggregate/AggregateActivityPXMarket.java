/*
 * Shows a server-hosted guide page in a WebView and lets the user check whether a member carrier
 * has been aggregated. At startup it counts the aggregated items of carrier type BG0001 in the
 * CarrierManager list. The refresh button runs a CarrierLoadTask, and handleSyncResult compares
 * the number of BG0001 items returned with that baseline. If the count went up, the first
 * unaggregated placeholder is swapped for the newest item, the list is saved and synced is set.
 * Both back paths return RESULT_OK once synced is set. popupWebView is shared by the
 * window-creation callback, its close callback and onBackPressed, so each of them clears it when
 * the popup is removed.
 */
package money.com.cwinvoice.activity.aggregate;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.invoice.CarrierManager;
import app.feature.ThemeManager;
import app.feature.DialogUtils;
import app.invoice.task.CarrierLoadTask;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.helper.CarrierHelper;

public class AggregateActivityPXMarket extends AppCompatActivity {

    public static final String TAG = AggregateActivityPXMarket.class.getSimpleName();

    public LinearLayout webContainer;
    public ImageView refreshButton;
    public RelativeLayout toolbar;
    public TextView titleView;
    public RelativeLayout backButton;
    public WebView webView, popupWebView;

    /**
     * Set only after a sync finds a new aggregated item. It decides whether leaving the screen
     * reports RESULT_OK.
     */
    public boolean synced;
    public CarrierLoadTask syncTask;
    /**
     * Baseline of aggregated BG0001 items. handleSyncResult grows it by one after each successful
     * match, so a second press compares against the new count.
     */
    public List<CarrierItem> aggregatedItems;
    public List<CarrierItem> carrierItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views pick up its
        // attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);

        setContentView(R.layout.activity_aggregate_web);

        webView = (WebView) findViewById(R.id.webview);
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (RelativeLayout) findViewById(R.id.rl_back);
        webContainer = (LinearLayout) findViewById(R.id.ll_Webview);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        aggregatedItems = new ArrayList<>();
        carrierItems = CarrierManager.getInstance().getCarrierItems();
        // Only items that are both type BG0001 and aggregated count toward the baseline. An
        // unaggregated BG0001 placeholder is left out here and handled later by
        // removeUnaggregatedItem.
        for(CarrierItem item : carrierItems) {
            if(item.getCarrierType().equals("BG0001")) {
                if(item.isAggregated()) aggregatedItems.add(item);
            }
        }

        syncTask = new CarrierLoadTask(this, "3J0002", CarrierManager.getInstance().getCarrierId(), CarrierManager.getInstance().getCarrierKey());

        bindListeners();

        webView.setWebViewClient(new UrlLoadingClient());
        webView.setWebChromeClient(new WebChromeClient() {
            // Pages opened in a new window are shown in a popup WebView on top of the main one
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // Each new-window request builds a fresh popup with JavaScript and window support,
                // so pages inside the popup can open further windows.
                popupWebView = new WebView(AggregateActivityPXMarket.this);
                WebSettings webSettings = popupWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setSupportMultipleWindows(true);

                LinearLayout.LayoutParams mLinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                popupWebView.setLayoutParams(mLinearParams);

                webContainer.addView(popupWebView);
                // The container is brought to the front so the popup covers the main page rather
                // than sitting under it.
                webContainer.bringToFront();

                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        super.shouldOverrideUrlLoading(view, url);
                        AppHelper.loadWebUrl(AggregateActivityPXMarket.this, view, url);
                        return true;
                    }
                });

                popupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Clearing the field after removal lets onBackPressed fall through to its
                        // normal path.
                        webContainer.removeView(popupWebView);
                        popupWebView = null;
                    }
                });

                // The standard WebView handshake: the message carries a transport, the popup is
                // placed in it, and sending the message hands the popup to the page. Returning
                // true signals that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Start page, built from the app's server base URL.
        AppHelper.loadWebUrl(this, webView, AppHelper.serverUrl + "/post/pxpay-ecard");
    }

    public final void bindListeners() {
        refreshButton.setOnClickListener((v -> startSync(v)));

        backButton.setOnClickListener((v -> onBackClicked(v)));
    }

    private void onBackClicked(View v) {
        // Same rule as onBackPressed: the caller only sees RESULT_OK when a sync actually added an
        // item.
        if(synced) setResult(RESULT_OK);
        finish();
    }

    private void startSync(View v) {
        // A new task is built on every press, with the fixed type code and the manager's current
        // id and key, and its listener is attached before execute so the result is not missed.
        syncTask = new CarrierLoadTask(this, "3J0002", CarrierManager.getInstance().getCarrierId(), CarrierManager.getInstance().getCarrierKey());
        syncTask.setListener((success, result) -> handleSyncResult(success, result));
        syncTask.execute();
    }

    private void handleSyncResult(boolean success, List<CarrierItem> result) {
        // A failed load shows nothing and changes no state.
        if(success){
            List<CarrierItem> carrierList = new ArrayList<>();
            for(int i = 0; i< result.size(); i++) {
                if(result.get(i).getCarrierType().equals("BG0001")) {
                    carrierList.add(result.get(i));
                }
            }
            // Only a rise in count counts as new. Example: baseline 1 and the sync returns 2
            // BG0001 items, so 2 > 1 and the update runs. Returning 1 again shows the
            // not-yet-aggregated prompt.
            if(carrierList.size() > aggregatedItems.size()) {//有更新
                synced = true;
                Analytics.logEvent(this, "按下同步鈕載具歸戶成功-全聯會員載具");
                // The placeholder is removed before the new item is added, so the list ends up
                // with the aggregated item in its place rather than both.
                removeUnaggregatedItem();
                // The last BG0001 item in the returned order is taken as the newest. It goes into
                // both lists, and carrierItems is saved so the change lasts.
                carrierItems.add(carrierList.get(carrierList.size()-1));//將最新的加入
                aggregatedItems.add(carrierList.get(carrierList.size()-1));
                CarrierHelper.saveCarrierList(this, carrierItems);
                showSyncSuccess("全聯會員載具");
            } else {
                showNotLinked("全聯會員載具");
            }

        }
    }

    public final void removeUnaggregatedItem() {
        // Removes at most one entry, the first BG0001 item that is not aggregated. The break stops
        // the loop right after the removal, so the shifted indices are never read.
        for(int i = 0; i<carrierItems.size(); i++) {
            if(carrierItems.get(i).getCarrierType().equals("BG0001")) {
                if(!carrierItems.get(i).isAggregated()) {//刪除沒歸戶的那筆
                    carrierItems.remove(i);
                    break;
                }
            }
        }
    }

    public void showSyncSuccess(String carrierName) {
        DialogUtils.showMessageDialog(AggregateActivityPXMarket.this,"同步成功！","已是最新資料！您歸戶的"+carrierName+"已成功導入載具管理頁面");
    }

    public void showNotLinked(String carrierName) {
        DialogUtils.showMessageDialog(AggregateActivityPXMarket.this, "提示訊息","已是最新資料！您的"+carrierName+"尚未歸戶，請按畫面步驟進行歸戶");
    }

    /**
     * Sends every navigation through AppHelper.loadWebUrl. Returning true stops the WebView from
     * loading the URL by itself. Both overloads are covered, one taking a request object and one
     * taking a plain URL string.
     */
    public class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            AppHelper.loadWebUrl(AggregateActivityPXMarket.this, view, request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            AppHelper.loadWebUrl(AggregateActivityPXMarket.this, view, url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set first, so a back press that only closes the popup still records a
        // completed sync.
        if(synced) setResult(RESULT_OK);
        // Order of back handling: popup history first, then closing the popup, and only when no
        // popup is open, the normal back, which finishes the screen.
        if(popupWebView != null) {
            if(popupWebView.canGoBack()) {
                popupWebView.goBack();
            }else {
                webContainer.removeView(popupWebView);
                popupWebView = null;
            }
        } else {
            super.onBackPressed();
        }
    }
}
