/*
 * Briefly shows a drawable in its pressed-and-enabled state and then clears its state with a
 * delayed task posted through a Handler on the calling thread's Looper. Ripple drawables on API 21
 * and above reset after 250 ms; all other drawables reset after 400 ms.
 */
package app.feature;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;

public class PressFeedback {
    /**
     * 给 Drawable 一个短暂的按压反馈：
     * - Android 5.0+ 的 RippleDrawable 切到 pressed 状态，250ms 后恢复
     * - 其他情况直接切到 pressed 状态，400ms 后恢复
     */
    public static void flashPressState(Drawable bg) {
        // A null bg fails the instanceof test and reaches the else branch, where setState throws
        // NullPointerException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && bg instanceof RippleDrawable) {
            final RippleDrawable rd = (RippleDrawable) bg;
            rd.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            // 短暂按压后恢复
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    rd.setState(new int[]{});
                }
            }, 250);
        } else {
            // 切到 pressed 状态再恢复
            bg.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    bg.setState(new int[]{});
                }
            }, 400);
        }
    }
}
