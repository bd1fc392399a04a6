/*
 * Handles navigation in a WebView showing in-app invoice pages. shouldOverrideUrlLoading
 * intercepts special URLs to close the screen, open a barcode scan activity, route intents or open
 * store and map links outside. All other URLs load in the same view. A page whose URL carries
 * localnotify parameters schedules a local notification. A load error hides the page and offers
 * reload or finish through a network error dialog.
 */
package app.feature;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.prefs.AppHelper;
import app.prefs.UrlRouter;

import java.util.Calendar;

import money.com.cwinvoice.activity.BarcodeEventScanActivity;
import money.com.cwinvoice.service.AlarmService;

public class InvoiceWebViewClient extends WebViewClient {

    public Activity hostActivity;
    public WebView webView;
    public Dialog resultDialog;
    /**
     * When true, the close URL dismisses resultDialog instead of finishing the activity, so
     * resultDialog must be set first.
     */
    public boolean closeOnDismiss = false;

    public InvoiceWebViewClient(Activity hostActivity, WebView webView) {
        this.hostActivity = hostActivity;
        this.webView = webView;
    }


    /**
     * Reloads the page's original URL and shows the view again, or finishes the activity when
     * reload is declined.
     */
    private void reloadOrFinish(boolean shouldReload) {
        if (shouldReload) {
            AppHelper.loadWebUrl(hostActivity, webView, webView.getOriginalUrl());
            webView.setVisibility(View.VISIBLE);
        } else {
            hostActivity.finish();
        }
    }

    /**
     * Schedules a wake-up alarm that starts AlarmService with the title and body. requestTimeStamp
     * is in seconds, so 60 becomes 60000 ms since the epoch.
     */
    public final void scheduleNotification(long requestTimeStamp, String title, String body) {

        AlarmManager alarmManager = (AlarmManager) hostActivity.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        long noticeTime = requestTimeStamp * 1000l;
        calendar.setTimeInMillis(noticeTime);

        Intent intent = new Intent(hostActivity, AlarmService.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new call replaces the extras and the earlier alarm instead of adding one.
        int alarmId = 123;
        // From Android O on, the alarm starts the service as a foreground service.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(hostActivity.getApplicationContext(), alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(hostActivity.getApplicationContext(), alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);

        // Title and body arrive Base64-encoded in the query and are decoded with the platform
        // default charset. The timestamp must parse as a decimal number of seconds.
        if (url.contains("localnotifytimestamp")) {
            Uri uri = Uri.parse(url);
            String timestamp = uri.getQueryParameter("localnotifytimestamp");
            String title = uri.getQueryParameter("localnotifytitle");
            String body = uri.getQueryParameter("localnotifybody");

            title = new String(Base64.decode(title.getBytes(), Base64.DEFAULT));
            body = new String(Base64.decode(body.getBytes(), Base64.DEFAULT));

            scheduleNotification(Long.parseLong(timestamp), title, body);
        }
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        // The view stays hidden while the error dialog is up; reloadOrFinish makes it visible
        // again on reload.
        webView.setVisibility(View.INVISIBLE);
        DialogUtils.showNetworkErrorDialog(hostActivity, true, shouldReload -> this.reloadOrFinish(shouldReload));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Checks run in order and the first match wins, so a close URL is handled before any other
        // rule.
        if (url.indexOf("/invoice/close") >= 0) {

            if (closeOnDismiss) {
                resultDialog.dismiss();
            } else {
                hostActivity.setResult(Activity.RESULT_OK);
                hostActivity.finish();
            }

            return true;
        }
        // Intent-style links go to UrlRouter with request code 0 and never load in the view.
        if (url.contains("action=android.intent.action")) {
            int reqCode = 0;
            new UrlRouter(hostActivity).shouldOverrideUrl(view, url, reqCode);
            return true;
        }
        // Query values are passed on as extras; a missing one is put as null.
        if (url.contains("/item-runner/upload")) {
            Uri uri = Uri.parse(url);
            String itemName = uri.getQueryParameter("name");
            String classifierId = uri.getQueryParameter("classifier_id");
            String section = uri.getQueryParameter("section");
            String sellerParentBan = uri.getQueryParameter("seller_parent_ban");
            Intent intentBarcodeEvent = new Intent(hostActivity, BarcodeEventScanActivity.class);
            intentBarcodeEvent.putExtra("itemName", itemName);
            intentBarcodeEvent.putExtra("classifier_id", classifierId);
            intentBarcodeEvent.putExtra("section", section);
            intentBarcodeEvent.putExtra("seller_parent_ban", sellerParentBan);
            hostActivity.startActivity(intentBarcodeEvent);
            return true;
        }
        // Any URL containing "maps" anywhere also matches. If no app can open it, returning false
        // lets the WebView load the URL itself.
        if (url.startsWith("market://details?id=") || url.contains("store/apps/details?id=") || url.contains("maps")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                hostActivity.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                return false;
            }
            return true;
        }

        UrlRouter urlRouter = new UrlRouter(hostActivity);
        // Remaining URLs also return true: web URLs are loaded into the same view through
        // AppHelper, and anything else is handed to UrlRouter.
        if (urlRouter.isUrl(url)) {
            AppHelper.loadWebUrl(hostActivity, view, url);
        } else {
            int reqCode = 0;
            urlRouter.shouldOverrideUrl(view, url, reqCode);
        }

        return true;
    }

}
