/*
 * Hosts a web-based points mall inside a WebView that lives in a MainActivity tab. When the user
 * is logged in it loads the mall page with an encrypted access token, and otherwise it loads the
 * same page without one. onCreateView binds and themes the views and wires the back button and
 * pull-to-refresh. The WebView is first configured and loaded when markVisible finds it has no URL
 * yet. Every link the page opens goes through MarketWebViewClient into handleUrl, which either
 * consumes it or reloads it through AppHelper.loadWebUrl. Pages whose URL contains "type=seven"
 * get a brightness boost and turn off tab paging, and hiding, pausing or going back undoes this.
 */
package money.com.cwinvoice.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.base.BaseFragment;
import app.feature.AchievementQueue;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.LinePayHelper;
import app.feature.UserSession;
import app.prefs.StringCipher;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MissionActivity;
import money.com.cwinvoice.activity.WebActivity;
import money.com.cwinvoice.service.BrightnessService;
import money.com.cwinvoice.view.CustomLoginDialog;

public class MarketFragment extends BaseFragment {
    public static String TAG = MarketFragment.class.getSimpleName();

    public RelativeLayout toolbarLayout;

    public ImageView toolbarWallpaper;

    public RelativeLayout webviewContainer;

    public ImageView pointIcon;

    public TextView pointText;

    public TextView titleText;

    public View backButton;

    public SwipeRefreshLayout swipeRefreshLayout;

    public WebView webView;

    public ProgressBar progressBar;

    public ProgressDialog loadingDialog;

    /**
     * Captured at the end of setupWebView. Together with the bare mall URL, it marks the mall
     * root, where the back button is hidden and back navigation is refused.
     */
    public String initialUrl;

    /**
     * The stored default_theme_index plus one, so a stored 0 sends theme=1 and a missing pref
     * (default 1) sends theme=2. It is sent as the theme query parameter of every mall URL.
     */
    public int themeIndex;
    /**
     * Result of handleUrl. TRUE and FALSE are returned as is from shouldOverrideUrlLoading, while
     * SUPER defers to WebViewClient's default decision.
     */
    public enum ReturnType {TRUE, FALSE, SUPER}

    public boolean isLoaded = false;

    // 是否有待執行的 history 清理
    public boolean historyClearPending = false;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // initViews must run only after every findViewById below, because it dereferences
        // toolbarLayout, swipeRefreshLayout and progressBar.
        View v = inflater.inflate(R.layout.fragment_market, container, false);
        toolbarLayout = v.findViewById(R.id.toolbar);
        toolbarWallpaper = v.findViewById(R.id.iv_toolbar_wallpaper);
        webviewContainer = v.findViewById(R.id.rl_webview);
        pointIcon = v.findViewById(R.id.iv_point);
        pointText = v.findViewById(R.id.tv_point);
        titleText = v.findViewById(R.id.tv_title);
        backButton = v.findViewById(R.id.rl_market_back);
        swipeRefreshLayout = v.findViewById(R.id.layout_swipe_refresh);
        webView = v.findViewById(R.id.webview_market);
        progressBar = v.findViewById(R.id.pb_webview);
        initViews();
        // A non-cancelable indeterminate dialog. showLoading opens it, and the start of every
        // handleUrl call cancels it, so any navigation closes it.
        loadingDialog = new ProgressDialog(hostActivity);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setTitle("請稍後");
        loadingDialog.setMessage("交易進行中．．．");
        loadingDialog.setCancelable(false);
        // The listeners need backButton and swipeRefreshLayout, so this call stays after the view
        // lookups.
        bindListeners();
        return v;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // visible starts true only when the stored default_page_index equals 2. Without a stored
        // value the default 0 leaves it false, so onResume skips its reload and bonus claim.
        visible = AppHelper.getIntPref(hostActivity,
            "default_page_index", 0) == 2;
    }

    @Override
    public void onPause() {
        super.onPause();
        // getUrl() is null until setupWebView has loaded something, so the null check guards the
        // contains call. Pausing on a type=seven page drops the boost, and onResume restores it.
        if (webView.getUrl() != null && webView.getUrl().contains("type=seven")) {
            setBrightnessBoost(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume
        if (hostActivity instanceof MainActivity && visible) {
            Analytics.logScreenView(hostActivity, "點數商城頁面");
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Every resume of the shown tab reloads the current page. The progress bar made
            // visible above is hidden again by onPageFinished.
            webView.reload();
            // INVISIBLE rather than GONE keeps the WebView's space in the layout while there is no
            // network.
            webView.setVisibility(AppHelper.isNetworkAvailable(hostActivity)
                ? View.VISIBLE : View.INVISIBLE);
            if (UserSession.isLoggedIn(hostActivity)) {
                // The stored access token is encrypted with StringCipher before it is sent. The
                // callback shows an achievement toast only when the claim succeeds.
                InvoiceApi.claimBonus(hostActivity, "2GBJ", false,
                    StringCipher.encryptAes("JW2olhZGmgrQaS3obEQACm4d2sKJ3X",
                        AppHelper.getStringPref(hostActivity, "keyCWC_access_token", "")),
                    "daily_achieves_market", 0,
                    (boolean success, String ownName) ->
                        showNoticeIf(success, ownName));
            }
        }
        // Gated only by visible and the URL, so this runs even when the host is not MainActivity.
        if (visible && webView.getUrl() != null && webView.getUrl().contains("type=seven")) {
            setBrightnessBoost(true);
        }
    }

    @Override
    public void initViews() {
        // All three colors come from ThemeManager.themePrimaryRes as it is at call time, so
        // running initViews again picks up a changed theme.
        toolbarLayout.setBackgroundColor(ContextCompat
            .getColor(hostActivity, ThemeManager.themePrimaryRes));

        toolbarWallpaper.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setColorSchemeResources(ThemeManager.themePrimaryRes,
            android.R.color.holo_red_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_green_light);

        // SRC_IN replaces the spinner's colors with the primary color while keeping the drawable's
        // own alpha shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
            ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes),
            PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void markVisible() {
        super.markVisible();
        // Everything below casts or relies on MainActivity, so other hosts only get the base class
        // behavior.
        if (!(hostActivity instanceof MainActivity)) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The first time the tab is shown the WebView has no URL, so it is configured and loaded.
        // Later shows only reload the current page.
        if (webView.getUrl() == null) {
            ensureWebView();
            if (UserSession.isLoggedIn(hostActivity)) {
                InvoiceApi.claimBonus(hostActivity, "2GBJ", false,
                    StringCipher.encryptAes("JW2olhZGmgrQaS3obEQACm4d2sKJ3X",
                        AppHelper.getStringPref(hostActivity, "keyCWC_access_token", "")),
                    "daily_achieves_market", 0,
                    (boolean success, String ownName) ->
                        showTipIfNeeded(success, ownName));
            }
        } else {
            webView.reload();

            // Re-applies the boost and turns paging off for a type=seven page, because markHidden
            // undid both when the tab was left.
            if(webView.getUrl().contains("type=seven")) {
                setBrightnessBoost(true);
                ((MainActivity)hostActivity).setPagingEnabled(false);
            }
        }
        webView.setVisibility(AppHelper.isNetworkAvailable(hostActivity)
            ? View.VISIBLE : View.INVISIBLE);
        if (hostActivity instanceof MainActivity) {
            Analytics.logScreenView(hostActivity, "點數商城頁面");
        }
    }

    private void showTipIfNeeded(boolean success, String ownName) {
        if (success) {
            AchievementQueue.showAchievementToastNow(hostActivity, ownName);
        }
    }

    @Override
    public void markHidden() {
        super.markHidden();

        if (webView != null
            && webView.getUrl() != null
            && webView.getUrl().contains("type=seven")) {
            // markHidden always re-enables paging by casting hostActivity, so this fragment must
            // be hosted by MainActivity when hidden.
            setBrightnessBoost(false);
        }
        ((MainActivity)hostActivity).setPagingEnabled(true);
    }

    public final void setPointTextSize(TextView pointText, int point) {
        float size;
        // Larger numbers get smaller text so the digits fit. For example, 99 gives 22, 999 gives
        // 20, 1000 gives 19 and 150000 gives 16. Negative values fall into the first branch.
        // setTextSize(float) uses sp units.
        if (point < 100) {
            size = 22f;
        } else if (point < 1000) {
            size = 20f;
        } else if (point < 10000) {
            size = 19f;
        } else if (point < 100000) {
            size = 17f;
        } else {
            size = 16f;
        }
        pointText.setTextSize(size);
    }

    public boolean isOnSubPage() {
        // False when there is no WebView or no loaded URL. Otherwise it is true for any page other
        // than initialUrl or the bare mall URL.
        return webView != null
            && webView.getUrl() != null
            && !webView.getUrl().equals(initialUrl)
            && !webView.getUrl().equals(AppHelper.serverUrl + "/cwinvoice/mall");
    }

    public void setBrightnessBoost(boolean on) {
        // Without write-settings permission, only a request to turn the boost on shows a message
        // advising higher brightness. Turning it off stays silent.
        if (AppHelper.canWriteSettings(hostActivity)) {
            Intent intent = new Intent(hostActivity, BrightnessService.class);
            intent.putExtra("onClick", true);
            // The service is started only when the stored isLit flag differs from the requested
            // state. For example, isLit false with on true starts it, while isLit true with on
            // true does nothing.
            if (AppHelper.getBooleanPref(
                hostActivity, "isLit", false) != on) {
                hostActivity.startService(intent);
            }
        } else if (on) {
            AppHelper.showLongMessageIfActive(hostActivity, "使用條碼建議調高螢幕亮度");
        }
    }

    public void scheduleHistoryClear() {
        // 延遲清理 history
        if (webView == null) return;
        // The back button is hidden at once. resetHistory runs 1000 ms later on the WebView's
        // message queue, and until then historyClearPending stays true.
        backButton.setVisibility(View.INVISIBLE);
        webView.postDelayed(this::resetHistory, 1000);
        historyClearPending = true;
    }

    private void resetHistory() {
        webView.clearHistory();
        historyClearPending = false;
    }

    public void clearWebData() {
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        // The CookieSyncManager instance must exist before sync() is called below. Accepting
        // cookies is switched on so later pages can set new ones after all existing cookies are
        // removed.
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncMngr.sync();
    }

    public void handleBack() {
        // Does nothing until a URL has been loaded.
        if (webView != null && webView.getUrl() != null) {
            // 只有在真正進入子頁面（不是根頁面、不是 history 首頁）時才允許回上一頁
            if (!webView.getUrl().equals(initialUrl)
                && !webView.getUrl().equals(AppHelper.serverUrl + "/cwinvoice/mall")
                && webView.canGoBack()) {
                // Steps back only from a sub-page that has history, so the mall root is never left
                // through back navigation.
                webView.goBack();
            }

            // On a type=seven page this undoes the boost, the rotation set by a flip URL and the
            // disabled paging. On payment or post pages it returns straight to the mall root with
            // a fresh token.
            if (webView.getUrl().contains("type=seven")) {
                setBrightnessBoost(false);
                webView.setRotation(0f);
                ((MainActivity)hostActivity).setPagingEnabled(true);
            } else if (webView.getUrl().contains("mall-pay-withmoney4")
                || webView.getUrl().contains(AppHelper.serverUrl + "/post/")) {
                // 支付流程中直接回到商城主頁
                loadMallWithToken();
            }
        }
    }

    public void loadMallWithToken() {
        // The stored token passes through StringCipher.encryptAes before it is sent. The theme is
        // themeIndex as last set by setupWebView, and it stays 0 if setupWebView has not run yet.
        String url = AppHelper.serverUrl + "/cwinvoice/mall?access_token="
            + StringCipher.encryptAes("JW2olhZGmgrQaS3obEQACm4d2sKJ3X", AppHelper.getStringPref(hostActivity, "keyCWC_access_token", ""))
            + "&agent=CWInvoice/4.92&os=Android/" + android.os.Build.VERSION.SDK_INT + "&theme=" + themeIndex;
        // For example, on SDK 30 with themeIndex 2, the URL ends in "&os=Android/30&theme=2".
        AppHelper.loadWebUrl(getContext(), webView, url);
    }

    public void openRedeemRecord() {
        // A logged-out user gets the market login dialog instead, which needs a MainActivity host.
        if (UserSession.isLoggedIn(hostActivity)) {
            String url = AppHelper.serverUrl + "/invoice/redeem-record";
            AppHelper.loadWebUrl(getContext(), webView, url);
        } else {
            ((MainActivity) hostActivity)
                .showLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
        }
    }

    public final void bindListeners() {
        // The header back button follows the same rules as handleBack.
        backButton.setOnClickListener(v -> onBackClicked(v));

        swipeRefreshLayout.setOnRefreshListener(() -> reloadAndRefresh());
    }

    private void onBackClicked(View v) {
        handleBack();
    }

    private void reloadAndRefresh() {
        if (webView != null) {
            // Reloads the current URL through loadWebUrl rather than reload(). Without a WebView
            // the load is skipped, but the finish is still scheduled.
            String url = webView.getUrl();
            AppHelper.loadWebUrl(getContext(), webView, url);
        }
        // A no-argument Handler posts to the calling thread's looper, here the UI thread. The
        // spinner is stopped after 500 ms even if the page is still loading, and onPageFinished
        // may stop it sooner.
        new Handler().postDelayed(() -> finishRefresh(), 500);
    }

    private void finishRefresh() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        ((MainActivity) hostActivity).syncUserData(false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored.
        if (requestCode == 700 && resultCode == Activity.RESULT_OK) {
            ((MainActivity) hostActivity).showLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
        }
    }

    private void showNoticeIf(boolean success, String ownName) {
        if (success) {
            AchievementQueue.showAchievementToastNow(hostActivity, ownName);
        }
    }

    public void loadPathDelayed(final String path) {
        // Waits 100 ms on the calling thread's looper before loading.
        new Handler().postDelayed(() -> loadPath(path), 100);
    }

    private void loadPath(String path) {
        if (webView != null) {
            // path is appended directly after AppHelper.serverUrl once
            // UserSession.appendAccessToken has processed it, so it must be relative to the server
            // root.
            String url = AppHelper.serverUrl
                + UserSession.appendAccessToken(hostActivity, path);
            AppHelper.loadWebUrl(getContext(), webView, url);
        }
    }

    public void updatePointsView() {
        if (pointText == null) return;
        // With no stored points, the view shows "0" at 22sp. The size is set before the text so
        // both come from the same count.
        int pCount = AppHelper.getIntPref(getContext(), "point", 0);

        setPointTextSize(pointText, pCount);
        pointText.setText(String.valueOf(pCount));
    }

    /**
     * 確保 WebView 已初始化並載入初始頁面
     */
    public void ensureWebView() {
        // Every call configures the WebView again and reloads the mall root, so it also resets
        // initialUrl.
        setupWebView();
    }


    public void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript, script-opened windows, DOM storage and the app cache are enabled for the
        // mall pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        int sdkInt = Build.VERSION.SDK_INT;
        // Grants geolocation to the requesting origin without remembering it (retain false). Only
        // then does it check the app's own permissions, asking for both fine and coarse location
        // with request code 1 when neither is granted.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 允許網頁使用定位
                callback.invoke(origin, true, false);
                //检查是否开启了GPS权限
                int finePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                int coarsePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                if (finePermission != PackageManager.PERMISSION_GRANTED && coarsePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        });
        // Routes every link the page opens through handleUrl.
        webView.setWebViewClient(new MarketWebViewClient());
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVisibility(AppHelper.isNetworkAvailable(hostActivity)
            ? View.VISIBLE : View.INVISIBLE);
        // Clears any -90 degree rotation left by a flip URL.
        webView.setRotation(0f);

        themeIndex = AppHelper.getIntPref(hostActivity, "default_theme_index", 1) + 1;
        try {
            // A logged-in user gets the token URL from loadMallWithToken. Otherwise the same URL
            // is built without access_token.
            if (UserSession.isLoggedIn(hostActivity)) {
                loadMallWithToken();
            } else {
                String url = AppHelper.serverUrl + "/cwinvoice/mall?"
                        + "agent=CWInvoice/4.92"
                        + "&os=Android/" + sdkInt
                        + "&theme=" + themeIndex;
                AppHelper.loadWebUrl(getContext(), webView, url);
            }

            // Hidden because the page being loaded is the mall root.
            backButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            String url = AppHelper.serverUrl + "/cwinvoice/mall?"
                + "agent=CWInvoice/4.92"
                + "&os=Android/" + android.os.Build.VERSION.SDK_INT
                + "&theme=" + themeIndex;
            AppHelper.loadWebUrl(getContext(), webView, url);
        }
        // Read right after the load call, so this is whatever getUrl() reports at that moment.
        initialUrl = webView.getUrl();
    }

    public void showLoading() {
        // The dialog exists only after onCreateView has run.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * onPageFinished hides the page spinner and the refresh spinner. It sets the back button to
     * GONE on the three root forms (initialUrl, the bare mall URL and initialUrl#shop) and to
     * VISIBLE everywhere else.
     */
    public class MarketWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (url.equals(initialUrl)
                || url.equals(AppHelper.serverUrl + "/cwinvoice/mall")
                || url.equals(initialUrl + "#shop")) {
                // 在市集首頁時隱藏返回鈕
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The two overloads split the work by SDK. On N and above this one calls handleUrl,
            // and the string overload returns true at once. Below N the reverse holds, so each
            // link is handled only once.
            int sdkInt = Build.VERSION.SDK_INT;

            if (sdkInt < Build.VERSION_CODES.N) {
                return true;
            }
            Uri uri = request.getUrl();
            // TRUE cancels the WebView's own load, and FALSE lets the WebView load the URL itself.
            ReturnType returnType = handleUrl(view, uri.toString());
            switch (returnType) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return true;
            }
            ReturnType returnType = handleUrl(view, url);
            switch (returnType) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * 處理網址
     *
     * @param view webview
     * @param url  string url
     * @return 是否控制 view.loadUrl
     */
    public ReturnType handleUrl(WebView view, String url) {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        // Always consumed. A logged-in user gets the mall reloaded with a fresh token, and a
        // logged-out one gets the purchase login dialog.
        if (url.contains("pleaseLogin=1")) {
            if (UserSession.isLoggedIn(getContext())) {
                loadMallWithToken();
            } else {
                ((MainActivity) hostActivity).showPurchaseLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
            }
            return ReturnType.TRUE;
        } else if (url.contains("type=seven&flip=1")) {
            // Toggles the rotation: -90 becomes 0, and any other angle becomes -90. The scroll to
            // half of getContentHeight() moves toward the middle of the content, and paging stays
            // off so swipes don't change tabs.
            float rotate = webView.getRotation() != -90f ? -90f : 0f;
            webView.setRotation(rotate);
            webView.scrollTo(0, webView.getContentHeight() / 2);
            ((MainActivity)hostActivity).setPagingEnabled(false);
            return ReturnType.TRUE;
        } else if (url.contains("kuo") && !UserSession.isLoggedIn(hostActivity)) {
            ((MainActivity) hostActivity).showPurchaseLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
        } else if (url.startsWith("https://m.buy123.com.tw")) {
            // URLs on this host open in WebActivity instead. The URL is passed under both KEYS_URL
            // and url.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("KEYS_URL", url);
            intent.putExtra("KEYS_TITLE", "Money x 生活市集");
            intent.putExtra("url", url);
            startActivity(intent);
            return ReturnType.TRUE;
        } else if (url.contains("/success") || (url.contains("/mall-pay-withmoney4"))) {
            // This claim sends the plain token from UserSession.getAccessToken, not the encrypted
            // one. Control then falls through, so a URL containing invoice/success also reaches
            // the sync below.
            InvoiceApi.claimBonus(hostActivity, "ST47", true,
                UserSession.getAccessToken(hostActivity),
                "super_achieve_market_buy", 1,
                new InvoiceApi.StringCallback() { // 完成訂單里程碑
                    @Override
                    public void onResult(boolean success, String ownName) {
                        if (success) {
                            AchievementQueue.showAchievementToastNow(hostActivity, ownName);
                        }
                    }
                });
        } else if (url.startsWith("intent://pay")
            && url.contains("jp.naver.line.android")) {
            // Payment intent URLs for that app package are handed to LinePayHelper and never load
            // in the WebView.
            new LinePayHelper(hostActivity)
                .openLine(url);
            return ReturnType.TRUE;
        } else {
            // Any URL not matched above resets the rotation, so leaving a flipped view restores
            // the normal orientation.
            webView.setRotation(0f);
        }
        // Shows the page spinner for loads that reach this point, and onPageFinished hides it.
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (url.indexOf("invoice/success") >= 0) {
            // URL 包含 invoice/success 時同步使用者資料
            ((MainActivity) hostActivity).syncUserData(false, false);
            // FALSE lets the WebView load the success page itself after the user data sync starts.
            return ReturnType.FALSE;
        }

        if (url.indexOf("/invoice/bouns-list") >= 0) {
            if (UserSession.isLoggedIn(hostActivity)) {
                // 任務與活動
                Intent missionIntent = new Intent(hostActivity, MissionActivity.class);
                // Request code 700 must match the check in onActivityResult, which shows the login
                // dialog when this activity returns RESULT_OK.
                hostActivity.startActivityForResult(missionIntent, 700);
            } else {
                ((MainActivity) hostActivity).showLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
            }
            // Always consumed: a logged-in user gets MissionActivity and a logged-out one gets the
            // login dialog.
            return ReturnType.TRUE;
        } else if (url.indexOf("/invoice/mall-detail?id") >= 0
            || url.contains("/invoice/redeem-record")) {
            // When logged out, the purchase login dialog opens and FALSE lets the WebView load the
            // page anyway. When logged in, control reaches the final loadWebUrl.
            if (!UserSession.isLoggedIn(hostActivity)) {
                ((MainActivity) hostActivity).showPurchaseLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
                return ReturnType.FALSE;
            }
        } else if (url.startsWith("market://details?id=")
            || url.startsWith("line://")
            || url.contains("store/apps/details?id=")
            || url.contains("maps")
            ) {
            // Store, app-scheme and any URL containing "maps" open through ACTION_VIEW in another
            // app. If no app can handle it, FALSE lets the WebView try the URL itself.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
                return ReturnType.FALSE;
            }
            return ReturnType.TRUE;
        }

        // Every remaining URL is loaded through AppHelper.loadWebUrl, and TRUE stops the WebView
        // from loading it a second time.
        AppHelper.loadWebUrl(getContext(), view, url);
        return ReturnType.TRUE;
    }
}
