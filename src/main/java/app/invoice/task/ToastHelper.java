/*
 * Shows a short message popup that takes no touch or focus by adding an inflated view directly to
 * the window manager. create builds the view once, applying a blue background when the theme
 * preference is 1 and a "+N" point badge when points are positive. show adds the view and then
 * schedules its removal. Once the view is removed, the instance drops both its view and its window
 * manager, so each instance is displayed only once.
 */
package app.invoice.task;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class ToastHelper {

  public Context context;
  public WindowManager windowManager;
  public View view;

  public ToastHelper(Context context) {
    this.context = context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * Returns null when context is null or when building the view throws; the theme preference
   * defaults to 1, so an unset preference gets the blue background.
   */
  public static ToastHelper create(Context context, String msg, int duration, int point, boolean useDiamond) {
    if (context == null) {
      return null;
    }
    try {
      int themeIndex = AppHelper.getIntPref(context, "default_theme_index", 1);
      ToastHelper toastHelper = new ToastHelper(context);
      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = layoutInflater.inflate(R.layout.toast_layout, null);
      TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
      tv_title.setText(msg);

      if (themeIndex == 1) {
        View bgView = view.findViewById(R.id.background);
        bgView.setBackgroundResource(R.drawable.toast_blue);
        bgView.setAlpha(0.85f);
      }

      // For point 3 the badge reads "+3"; zero or negative points leave the badge views exactly as
      // inflated.
      if (point > 0) {
        TextView tv_point = (TextView) view.findViewById(R.id.tv_point);
        ImageView iv_point = (ImageView) view.findViewById(R.id.iv_right);
        tv_point.setText("+" + point);
        iv_point.setVisibility(View.VISIBLE);
        if(useDiamond) iv_point.setImageResource(R.drawable.icon_diamond);
      }

      toastHelper.view = view;
      return toastHelper;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void show() {
    if (view != null) {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.gravity = Gravity.CENTER;
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      params.format = PixelFormat.TRANSLUCENT;
      params.y = AppHelper.dpToPx(context, 200);
      params.windowAnimations = R.style.toast_style;
      try {
        windowManager.addView(view, params);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Handler() binds to the calling thread's Looper, so show must run on a thread that has one,
      // normally the main thread.
      Handler handler = new Handler();
      // 一秒後移除提示視窗
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (view != null) {
            try {
              windowManager.removeView(view);
            } catch (Exception e) {
              e.printStackTrace();
            }
            // Clearing both fields turns any later show call on this instance into a no-op.
            view = null;
            windowManager = null;
          }
        }
      }, 1000L);

    }
  }

}
