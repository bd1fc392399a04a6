/*
 * Shows a short text message as a centered overlay window that cannot be touched or focused, added
 * directly through the WindowManager and removed after one second. The factory inflates the
 * layout, sets the text, tints it when the stored theme index is 1 and attaches the view. show
 * adds the view and schedules dismiss, which removes it and clears both the view and the window
 * manager, so each instance displays only once.
 */
package app.invoice.task

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.prefs.AppHelper
import money.com.cwinvoice.R

class FloatToast(private val mContext: Context) {

    private var windowManager: WindowManager? = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private var view: View? = null


    fun show() {
        val view = this.view
        if (view != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.gravity = Gravity.CENTER
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            layoutParams.format = PixelFormat.TRANSLUCENT
            // With centered gravity, y offsets the window 200 dp vertically from the screen
            // center.
            layoutParams.y = AppHelper.dpToPx(mContext, 200)
            layoutParams.windowAnimations = R.style.toast_style

            try {
                // A failed add is only logged; dismiss is still scheduled, and its removeView
                // failure is caught the same way.
                windowManager!!.addView(view, layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Handler() uses the calling thread's Looper, so show must run on a thread that has
            // one.
            Handler().postDelayed({ dismiss() }, 1000)
        }
    }

    private fun dismiss() {
        if (view != null) {
            try {
                windowManager!!.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            view = null
            windowManager = null
        }
    }

    companion object Factory {

        /**
         * Returns null for a null context or any failure while inflating; otherwise a toast ready
         * for one show call.
         */
        fun create(context: Context?, text: String?): FloatToast? {
            if (context == null) {
                return null
            }
            try {
                // The default of 1 means the blue background is applied when no theme preference
                // is stored.
                val theme = AppHelper.getIntPref(context, "default_theme_index", 1)
                val floatToast = FloatToast(context)
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.toast_layout_only_text, null)
                val title = view.findViewById<TextView>(R.id.tv_title)
                title.text = text

                if (theme == 1) {
                    val background = view.findViewById<View>(R.id.background)
                    background.setBackgroundResource(R.drawable.toast_blue)
                    background.alpha = 0.85f
                }

                floatToast.view = view
                return floatToast
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }
}
