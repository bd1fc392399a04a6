/*
 * Builds one RemoteViews from the session's barcode and bind state and pushes it to every placed
 * instance, so all of them show the same content. buildViews is static, so it can be called
 * without a provider instance.
 */
package money.com.cwinvoice.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import app.feature.UserSession;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

/**
 * Home-screen widget showing the bound phone barcode (prefs barcode and isBind), redrawn on the
 * update broadcasts that MyApplication and BarcodeFragment send.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Built once per update and shared by all widget ids.
        RemoteViews views = buildViews(context);
        // The senders name R.xml.widget_info, not the placed widgets, so every widget placed for
        // this provider is drawn.
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class))) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_barcode);
        String barcode = UserSession.getBarcode(context);
        // The barcode is shown only when bound and non-empty; if either check fails, the image is
        // hidden and the unbound text is shown.
        if (UserSession.isBound(context) && !barcode.isEmpty()) {
            Bitmap bitmap = AppHelper.encodeCode39Barcode(barcode, 700, 180);
            views.setImageViewBitmap(R.id.widget_barcode_image, bitmap);
            // Visibility is set in both branches, so it never depends on the layout's default.
            views.setViewVisibility(R.id.widget_barcode_image, View.VISIBLE);
            views.setTextViewText(R.id.widget_barcode_text, barcode);
        } else {
            views.setViewVisibility(R.id.widget_barcode_image, View.GONE);
            views.setTextViewText(R.id.widget_barcode_text, "尚未綁定手機條碼");
        }
        return views;
    }
}
