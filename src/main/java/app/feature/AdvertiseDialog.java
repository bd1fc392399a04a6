/*
 * Shows a one-time promotional image dialog whose icon, link and title come from the "inv_config"
 * preferences. shouldShow allows it only when the network is up, no dialog is showing, the config
 * is not entirely empty, and this ad has not been flagged as shown before. shouldShow also
 * computes adHash, which show uses as the flag key, so shouldShow must run before show for the
 * right ad to be marked. Tapping the image hands the link to MainActivity's deep-link handling,
 * and the close button only dismisses. clearAds wipes every shown flag.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.PreferenceHelper;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;

public class AdvertiseDialog {

    public Dialog dialog;
    public Context context;
    public String iconUrl = "";
    public String linkUrl = "";
    public String title = "";
    /**
     * Stays 0 until shouldShow computes it. If show runs without shouldShow, the flag is stored as
     * "advertise_0".
     */
    public int adHash;

    public AdvertiseDialog(Context context) {
        this.context = context;
        iconUrl = PreferenceHelper.getStringPref(context, "inv_config","event_modal_icon","");
        linkUrl = PreferenceHelper.getStringPref(context, "inv_config","event_modal_url","");
        title = PreferenceHelper.getStringPref(context, "inv_config","event_modal_title","");
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog.dismiss();
        }
    }

    public boolean shouldShow() {
        boolean should= false;

        if (AppHelper.isNetworkAvailable(context)) {
            should = true;
            if (dialog != null && dialog.isShowing()) {
                should = false;
            } else if ((linkUrl+iconUrl+title).isEmpty()) {
                should = false;
            } else {
                // Hashing the concatenation means a change to any of the three fields normally
                // yields a new key, so a new ad shows once again.
                adHash = (linkUrl+iconUrl+title).hashCode();
                // getAdFlag returns true when reading preferences fails, so a read error
                // suppresses the ad.
                if (getAdFlag(context, "advertise_"+adHash, false))
                    should = false;
            }

        }

        return should;
    }

    public void setIconUrl(String s) {
        iconUrl = s;
    }
    public void setLinkUrl(String s) {
        linkUrl = s;
    }
    public void setTitle(String s) {
        title = s;
    }

    public static void clearAds(final Context context) {
        if (context == null)
            return;
        // Runs on a background thread, so the blocking commit does not hold up the caller.
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("advertise", Context.MODE_PRIVATE);
                prefs.edit().clear().commit();
            }
        }).start();
    }

    public static Boolean getAdFlag(Context context, String valueHash, boolean def) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("advertise", Context.MODE_PRIVATE);
            return prefs.getBoolean(valueHash, def);
        } catch (Exception ignored){}
        // Reached only when reading throws. Reporting true treats the ad as already shown.
        return true;
    }

    public static void setAdFlag(Context context, String valueHash, Boolean b) {
        if (context == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences("advertise", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(valueHash, b);
        editor.commit();
    }

    public void show() {
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.dialog_advertise);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeIn;
        // Neither back nor an outside tap closes the dialog; only the close button or a tap on the
        // image does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.7f;
        ImageView contentView = (ImageView) dialog.findViewById(R.id.iv_content);
        ImageView closeView = (ImageView) dialog.findViewById(R.id.iv_close);
        closeView.setImageResource(R.drawable.dialog_close);
        // The context must be an Activity, because the cast throws otherwise. The image load is
        // skipped once the activity is destroyed.
        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            Glide.with(context)
                    .load(AppHelper.toAbsoluteUrl(iconUrl)).into(contentView);
        }


        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(context, "關閉宣傳圖");
                AdvertiseDialog.this.dismissDialog();
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that AppHelper treats as too close together are ignored entirely.
                if (AppHelper.isShortTapDebounced())
                    return;

                Analytics.logEvent(context, "點擊宣傳圖");
                // Only a MainActivity can follow the link; with any other context the tap just
                // closes the dialog.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).handleDeepLink(linkUrl, title, "advertise_dialog");
                }
                AdvertiseDialog.this.dismissDialog();
            }
        });

        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            dialog.show();
            // The ad is flagged as shown only when the dialog actually appeared.
            setAdFlag(context, "advertise_"+adHash, true);
            Analytics.logEvent(context, "跳出宣傳圖");
        }
    }

}
