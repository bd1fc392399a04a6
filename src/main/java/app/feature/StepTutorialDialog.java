/*
 * Builds and shows a dialog with a message and a vertical run of step images, where tapping any
 * image opens it full screen. showTutorialDialog puts the first resource ID into the layout's own
 * image view and appends the rest through addStepImage into stepContainer. Both methods share that
 * field, so addStepImage needs showTutorialDialog to set it first. Each image carries its resource
 * ID as its view tag, which the shared click listener reads.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.AppHelper;
import app.prefs.DensityUtil;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.FullScreenImageActivity;

public class StepTutorialDialog {
    public LinearLayout stepContainer;

    public View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), FullScreenImageActivity.class);
            Bundle bundle = new Bundle();
            // The tag must be the Integer set when the image was added. The cast unboxes it, so a
            // view without a tag would throw here.
            bundle.putInt("resId", (int) v.getTag());
            intent.putExtras(bundle);
            v.getContext().startActivity(intent);
        }
    };

    public final void addStepImage(Context context, int stepResId) {
        ImageView step = new ImageView(context);
        LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 8 dp to pixels for the device density, spacing each appended step below the one
        // before.
        stepParams.topMargin = DensityUtil.dpToPx(context, 8); // 设置上边距
        step.setLayoutParams(stepParams);
        step.setImageResource(stepResId);
        step.setTag(stepResId);
        step.setOnClickListener(fullScreenClickListener);
        stepContainer.addView(step);
    }

    public void showTutorialDialog(Context mContext, String message, int[] resIds) {
        if (mContext == null) {
            return;
        }
        Dialog tutorialDialog = new Dialog(mContext);
        tutorialDialog.setContentView(R.layout.dialog_aggregate_tutorial);
        tutorialDialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogFloatUp;
        tutorialDialog.setCancelable(true);
        // The back button still cancels the dialog, while taps outside it do not.
        tutorialDialog.setCanceledOnTouchOutside(false);
        tutorialDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        tutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tutorialDialog.getWindow().getAttributes().dimAmount = 0.6f;

        stepContainer = tutorialDialog.findViewById(R.id.ll_steps);
        ImageView step = tutorialDialog.findViewById(R.id.iv_step);
        // resIds must hold at least one ID; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        step.setImageResource(resIds[0]);
        step.setTag(resIds[0]);

        step.setOnClickListener(fullScreenClickListener);
        if (resIds.length > 1) {
            for (int i = 1; i < resIds.length; i++) {
                addStepImage(mContext, resIds[i]);
            }
        }

        TextView content = tutorialDialog.findViewById(R.id.tv_content);
        ImageView close = tutorialDialog.findViewById(R.id.iv_close);

        content.setText(message);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tutorialDialog != null && tutorialDialog.isShowing()) {
                    tutorialDialog.dismiss();
                }
            }
        });
        tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // The dialog is shown only for an Activity that is not finishing; with any other Context,
        // or a finishing Activity, the method returns with the dialog built but never shown.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (!activity.isFinishing()) {
                tutorialDialog.show();
                AppHelper.showLongMessageIfActive( activity, "提醒：點擊圖片可看大圖");
            }
        }
    }
}
