package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class ReferrerDialog {
    public Dialog dialog;
    public Context context;
    public SoundPlayer soundPlayer;

    public ReferrerDialog(Context context, SoundPlayer soundPlayer) {
        this.context = context;
        this.soundPlayer = soundPlayer;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog.dismiss();
        }
    }

    public void show() {
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.dialog_referrer_code_complete);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationReferrerCodeComplete;
        // Cancelable is true, but the key listener below consumes back itself, so it logs its own
        // event before dismissing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.8f;
        ImageButton shareButton = (ImageButton) dialog.findViewById(R.id.btn_line_share);
        TextView closeView = (TextView) dialog.findViewById(R.id.tv_close);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Analytics.logEvent(context, "推薦成功畫面：點擊LINE分享");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((ReferrerHelper.buildShareUrl(context))));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If no store app handles this URL either, the exception is not caught here.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                    context.startActivity(intent);
                }
            }
        });


        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && !event.isCanceled()) {
                    Analytics.logEvent(context, "推薦成功畫面：back鍵關閉畫面");
                    dismissDialog();
                    return true;
                }
                return false;
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(context, "推薦成功畫面：點擊以後再說");
                dismissDialog();
            }
        });

        dialog.show();

        Analytics.logEvent(context, "跳出推薦成功畫面");

        // The context must be an Activity for this cast. The check comes after show, so only the
        // delayed sound is skipped for a destroyed activity.
        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            // A Handler created without a Looper binds to the current thread's Looper, so show
            // must run on a thread with a Looper such as the UI thread. The sound still plays if
            // the dialog was dismissed within the 1250 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playYesSound();
                }
            }, 1250);

        }
    }

}
