package money.com.cwinvoice.model;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import app.ui.listener.OnBitmapLoadedListener;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.io.Serializable;
import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the Items found at one map location and renders a marker bitmap for them. Seller ban,
 * name and nickname come from the class's own fields when set. Otherwise they are taken from the
 * item list. createMarkerView inflates item_marker and shows one of two things. It shows the
 * server image at imageUrl, loaded through Glide. Or it shows the seller name's first character on
 * a background picked by the ban modulo 3. It adds a count badge, then measures and draws the view
 * into an ARGB_8888 bitmap for the listener. The image path delivers the bitmap from Glide's
 * callback, and the text path delivers it synchronously.
 */
public class MapMarker implements Serializable {

    public String imageUrl;
    public Location gps;
    public Boolean isLove = false;
    public String parentBan;

    // 所有在這地點的項目
    public ArrayList<Item> itemList = new ArrayList<>();

    private String sellerName;
    private String sellerNickName;

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    private String sellerBan;

    public void setSellerBan(String sellerBan) {
        this.sellerBan = sellerBan;
    }



    public String getNickName() {

        // When blank, reads the first item's JSON and caches its sellerName; this needs a
        // non-empty itemList, and a JSON error returns "" without caching.
        if (AppHelper.isBlankOrDefault(sellerNickName)) {
            String json_string = itemList.get(0).getJson_string();
            try {
                JSONObject jSONObject = new JSONObject(json_string);
                sellerNickName = jSONObject.getString("sellerName");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            return sellerNickName;

        } else {
            return sellerNickName;
        }

    }

    public void setSellerNickName(String sellerNickName) {
        this.sellerNickName = sellerNickName;
    }

    public String getSellerBan() {
        // The fallback reads the first item's ban on every call without storing it, so it needs a
        // non-empty itemList while sellerBan is blank.
        if (AppHelper.isBlankOrDefault(sellerBan)) {

            return itemList.get(0).getSellerBan();
        } else {
            return sellerBan;
        }

    }

    public String getSeller() {

        // Scans items in order and caches the first usable name; if none is found, the original
        // blank or default value is returned unchanged.
        if (AppHelper.isBlankOrDefault(sellerName)) {
            for (int i = 0; i < itemList.size(); i++) {
                if (!AppHelper.isBlankOrDefault(itemList.get(i).getSellerName())) {
                    sellerName = itemList.get(i).getSellerName();
                    return sellerName;
                }

            }
            return sellerName;
        } else {
            return sellerName;
        }

    }

    public ArrayList<Item> getItemList() {
        // Returns the field itself, so callers that add to it change this marker's count and
        // seller lookups.
        return itemList;
    }

    private void setTextViewColor(TextView textView) {

        // The ban must parse as an int or NumberFormatException is thrown. For example, "12345678"
        // gives 12345678 % 3 = 0 and selects colour1. A negative remainder falls to the default.
        switch (Integer.parseInt(getSellerBan()) % 3) {
            case 0:
                textView.setBackgroundResource(R.drawable.rounded_border_map_color1);
                break;
            case 1:
                textView.setBackgroundResource(R.drawable.rounded_border_map_color2);
                break;
            default:
                textView.setBackgroundResource(R.drawable.rounded_border_map_color3);
                break;
        }
    }

    public int getColor(Context context) {
        // Uses the same ban modulo 3 mapping as setTextViewColor, so the colour returned here
        // matches the marker's text background; for example, "12345679" leaves remainder 1 and
        // gives map_color2.
        switch (Integer.parseInt(getSellerBan()) % 3) {
            case 0:
                return context.getResources().getColor(R.color.map_color1);
            case 1:
                return context.getResources().getColor(R.color.map_color2);
            default:
                return context.getResources().getColor(R.color.map_color3);

        }
    }

    /**
     * The context must be an Activity, because it is cast for the destroyed check and for the
     * display metrics.
     */
    public void createMarkerView(final Context context, final OnBitmapLoadedListener listener) {
        final LayoutInflater mLayoutInflater;
        final View customMarkerView;
        final TextView textCount;
        final TextView textView;
        final ImageView imageView;
        final RelativeLayout rl_circle;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are not applied; explicit
        // LinearLayout params are set before measuring.
        customMarkerView = mLayoutInflater.inflate(R.layout.item_marker, null);
        imageView = customMarkerView.findViewById(R.id.iv_icon);
        textCount = customMarkerView.findViewById(R.id.tv_count);
        textView = customMarkerView.findViewById(R.id.tv_name);
        rl_circle = customMarkerView.findViewById(R.id.rl_circle);
        if (!AppHelper.isBlankOrDefault(imageUrl)) {

            textView.setVisibility(View.INVISIBLE);
            // If the activity is destroyed, the method returns before loading and the listener is
            // never called.
            if (AppHelper.isActivityDestroyed((Activity) context))
                return;
            try {
                Glide.with(context).load(AppHelper.serverUrl + imageUrl).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        // The loaded bitmap goes into the icon with corners rounded by 10, and the
                        // parameter name is then reused for the snapshot of the whole marker.
                        imageView.setImageBitmap(AppHelper.roundBitmapCorners(bitmap, 10));
                        final DisplayMetrics metrics = new DisplayMetrics();
                        //取得螢幕大小方法

                        ((Activity) context).getWindowManager().getDefaultDisplay()
                                .getMetrics(metrics);
                        customMarkerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Plain pixel counts passed as MeasureSpecs carry the UNSPECIFIED mode, so
                        // the view measures to its wrap-content size, and that measured size sets
                        // the snapshot bitmap.
                        customMarkerView.measure(metrics.widthPixels, metrics.heightPixels);
                        customMarkerView.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
                        customMarkerView.buildDrawingCache();

                        bitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        customMarkerView.draw(canvas);

                        listener.onBitmapLoaded(0, bitmap);
                    }
                });
            } catch (OutOfMemoryError e) {
                Analytics.logEvent(context, "createMarkerView " + e.toString());
            }

            // The badge is hidden when no items exist; otherwise it shows the item count as text.
            rl_circle.setVisibility(itemList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
            textCount.setText(itemList.size() + "");

        } else {
            textView.setVisibility(View.VISIBLE);

            imageView.setVisibility(View.INVISIBLE);
            if (!AppHelper.isBlankOrDefault(getSeller()))
                textView.setText(getSeller().substring(0, 1));
            setTextViewColor(textView);
            rl_circle.setVisibility(itemList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
            textCount.setText(itemList.size() + "");
            final DisplayMetrics metrics = new DisplayMetrics();
            //取得螢幕大小方法

            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            customMarkerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            customMarkerView.measure(metrics.widthPixels, metrics.heightPixels);
            customMarkerView.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            customMarkerView.buildDrawingCache();

            Bitmap bitmap = null;

            try {
                bitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                customMarkerView.draw(canvas);

                listener.onBitmapLoaded(0, bitmap);
            } catch (OutOfMemoryError e) {
                Analytics.logEvent(context, "createBitmap 文字圖" + e.toString());
            }
        }

    }
}
