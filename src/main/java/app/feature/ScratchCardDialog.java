/*
 * Shows a full-screen, non-cancelable dialog holding a scratch-off card. show reads the header,
 * background and amount image from map, infoMap and the inv_config prefs, then lays a ScratchView
 * over the card. ScratchView paints a cover bitmap and erases it along the finger; on each lift it
 * samples how much is cleared and, at half or more, hides itself and calls onRevealed. onRevealed
 * plays the prize sound, calls the listener and schedules the dismiss, using the state show kept
 * in fields. setListener must come before a reveal, since onRevealed calls the listener without a
 * check.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import app.prefs.AppHelper;
import app.prefs.PreferenceHelper;

import java.util.HashMap;

import money.com.cwinvoice.R;

/*
 * 刮刮樂Dialog
 * The amount won lies under a cover the user scratches off. Once half of the cover is gone the
 * listener gets the scan back and the card closes "guagua_close_delay" ms later.
 */
public class ScratchCardDialog {

    public Activity activity;
    public SoundEffectPlayer soundPlayer;
    public ScratchCardListener listener;
    public Dialog dialog;
    public boolean soundEnabled;
    public int point;
    public HashMap<String, String> map;
    public HashMap<String, String> infoMap;

    // 刮開後回報 (the point, map and infoMap given to show)
    public interface ScratchCardListener {
        void onScratched(int point, HashMap map, HashMap infoMap);
    }

    public ScratchCardDialog(Activity activity, SoundEffectPlayer soundPlayer) {
        this.activity = activity;
        this.soundPlayer = soundPlayer;
    }

    public void setListener(ScratchCardListener listener) {
        this.listener = listener;
    }

    public void show(int point, HashMap<String, String> map, HashMap<String, String> infoMap) {
        this.point = point;
        this.map = map;
        this.infoMap = infoMap;
        // Read once per show, so turning sound on or off while the card is open has no effect on
        // it.
        soundEnabled = AppHelper.getBooleanPref(activity, "isSound", true);

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_scratch_card);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationScaleInFadeOut;
        // Only scratching closes the card, since the scan stays paused until the listener runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout ll_bonus = dialog.findViewById(R.id.ll_bonus);
        TextView tv_bonus_first = dialog.findViewById(R.id.tv_bonus_first);
        ImageView iv_bonus_icon = dialog.findViewById(R.id.iv_bonus_icon);
        TextView tv_bonus_second = dialog.findViewById(R.id.tv_bonus_second);
        FrameLayout fl_card = dialog.findViewById(R.id.fl_card);
        ImageView iv_background = dialog.findViewById(R.id.iv_background);
        ImageView iv_amount = dialog.findViewById(R.id.iv_amount);

        // 加碼標題: a bonus name comes before the holiday terms, the order applyScanRewards checks.
        String firstTerm, firstColor, icon, secondTerm, secondColor;
        // map and infoMap must hold every key read below, since the values are used without null
        // checks.
        if (!AppHelper.isBlankOrDefault(map.get("bouns_name"))) {
            firstTerm = map.get("bouns_name");
            firstColor = infoMap.get("bouns_name_color");
            icon = infoMap.get("bouns_name_center_icon");
            secondTerm = infoMap.get("bouns_second_term");
            secondColor = infoMap.get("bouns_second_color");
        } else {
            firstTerm = infoMap.get("holiday_first_term");
            firstColor = infoMap.get("holiday_first_color");
            icon = infoMap.get("holiday_center_icon");
            secondTerm = infoMap.get("holiday_second_term");
            secondColor = infoMap.get("holiday_second_color");
        }
        if (!firstTerm.isEmpty()) {
            ll_bonus.setVisibility(View.VISIBLE);
            tv_bonus_first.setText(firstTerm);
            // Colors are stored as hex without "#": for example, "FF5A00" becomes "#FF5A00"; a
            // malformed value makes parseColor throw.
            tv_bonus_first.setTextColor(Color.parseColor("#" + firstColor));
            tv_bonus_second.setText(secondTerm);
            tv_bonus_second.setTextColor(Color.parseColor("#" + secondColor));
            // With an empty icon the ImageView keeps whatever its layout gives it.
            if (!icon.isEmpty()) {
                Glide.with(activity).load(AppHelper.toAbsoluteUrl(icon)).into(iv_bonus_icon);
            }
        }

        // 刮刮卡底圖: the ad background from inv_config, else one of the built-in ones.
        String background = PreferenceHelper.getStringPref(activity, "inv_config", "ad_scratch_background", "");
        if (background.isEmpty()) {
            iv_background.setImageResource(PrizeResources.getRandomGuaguaBgResId());
        } else {
            Glide.with(activity).load(AppHelper.toAbsoluteUrl(background)).into(iv_background);
        }
        // The amount image is chosen from point alone, so it always matches what the listener is
        // told.
        iv_amount.setImageResource(PrizeResources.getGuaguaAmountRes(point));

        final ScratchView scratchView = new ScratchView(activity);
        // Added last, so it sits on top of the background and amount in the FrameLayout and hides
        // them until scratched.
        fl_card.addView(scratchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String cover = PreferenceHelper.getStringPref(activity, "inv_config", "ad_scratch_cover", "");
        if (!cover.isEmpty()) {
            // The cover arrives asynchronously, either before or after the view is sized; setCover
            // handles both cases.
            Glide.with(activity).load(AppHelper.toAbsoluteUrl(cover)).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    scratchView.setCover(bitmap);
                }
            });
        }

        // The dialog is shown only while the activity is alive; otherwise it is built but never
        // shown.
        if (!AppHelper.isActivityDestroyed(activity)) {
            dialog.show();
        }
    }

    private void onRevealed() {
        if (soundEnabled) {
            // The prize sound is chosen by point.
            soundPlayer.playGuaguaPrizeSound(point);
        }
        // CaptureFragment times the camera restart and the rewards from this call, counting the
        // same delay the card stays open for.
        listener.onScratched(point, map, infoMap);
        // The Handler binds to the calling thread's looper, the main one here since reveals come
        // from touch events. For example, a close delay of "1500" dismisses after 1.5 seconds; a
        // non-numeric value makes parseInt throw.
        new Handler().postDelayed(() -> {
            if (!AppHelper.isActivityDestroyed(activity) && dialog.isShowing()) {
                dialog.dismiss();
            }
        }, Integer.parseInt(infoMap.get("guagua_close_delay")));
    }

    // 刮刮層: a grey cover over the card, cleared along the finger
    public class ScratchView extends View {
        /**
         * The live cover that onDraw paints; scratched pixels turn transparent and let the card
         * show through.
         */
        public Bitmap coverBitmap;
        public Canvas coverCanvas;
        /**
         * Kept so that a cover image loaded before layout can be drawn once onSizeChanged creates
         * coverBitmap.
         */
        public Bitmap coverImage;
        public Path path = new Path();
        public Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set once the threshold is reached, so later touches are swallowed and onRevealed runs
         * only once.
         */
        public boolean revealed;

        public ScratchView(Context context) {
            super(context);
            // CLEAR mode makes every stroke erase cover pixels to full transparency instead of
            // painting over them.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint.setStyle(Paint.Style.STROKE);
            clearPaint.setStrokeCap(Paint.Cap.ROUND);
            clearPaint.setStrokeJoin(Paint.Join.ROUND);
            clearPaint.setStrokeWidth(AppHelper.dpToPx(context, 30));
        }

        public void setCover(Bitmap bitmap) {
            coverImage = bitmap;
            // Before the first size there is no canvas yet, so the image is only stored and drawn
            // by onSizeChanged.
            if (coverCanvas != null) {
                coverCanvas.drawBitmap(bitmap, null, new Rect(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight()), null);
                invalidate();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A new blank bitmap on every size change, so any earlier scratching is lost when the
            // view is resized.
            coverBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            coverCanvas = new Canvas(coverBitmap);
            // The grey fill stays visible wherever the cover image leaves transparent areas, and
            // is the cover when no image is set.
            coverCanvas.drawColor(ContextCompat.getColor(getContext(), R.color.colorLightGray));
            if (coverImage != null) {
                setCover(coverImage);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // coverBitmap exists by the time this runs, because onSizeChanged runs before the
            // first draw.
            canvas.drawBitmap(coverBitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (revealed) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the start point is recorded, so a tap without movement clears nothing.
                    path.moveTo(event.getX(), event.getY());
                    if (soundEnabled) {
                        soundPlayer.playScratchSound();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    // Each move draws only the segment from the last point, then restarts the path
                    // there, so segments are never redrawn; round caps and joins keep the line
                    // continuous.
                    coverCanvas.drawPath(path, clearPaint);
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    path.reset();
                    // Stops the scratch sound on every lift, whether or not sound is enabled.
                    soundPlayer.stopCurrent();
                    // The ratio is checked only on lift or cancel, not during moves, so the
                    // full-image scan runs once per stroke.
                    if (getClearedRatio() >= 0.5f) {
                        revealed = true;
                        // Hiding the view shows the cleared card at once, without erasing the
                        // remaining cover.
                        setVisibility(View.INVISIBLE);
                        onRevealed();
                    }
                    break;
            }
            return true;
        }

        // Share of the cover scratched away, sampled on every 4th pixel of every 4th row.
        public float getClearedRatio() {
            int cleared = 0;
            int total = 0;
            // For example, a 300x200 cover gives 75 x 50 = 3750 samples; 1875 transparent samples
            // give 0.5, which reveals.
            for (int y = 0; y < coverBitmap.getHeight(); y += 4) {
                for (int x = 0; x < coverBitmap.getWidth(); x += 4) {
                    total++;
                    if (Color.alpha(coverBitmap.getPixel(x, y)) == 0) {
                        cleared++;
                    }
                }
            }
            return (float) cleared / total;
        }
    }
}
