package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards the camera's autofocus result to a handler.
 */
public final class AutoFocusHandler implements Camera.AutoFocusCallback {

    public static final String TAG = AutoFocusHandler.class.getSimpleName();

    public Handler handler;
    public int message;

    /**
     * Passing a null handler turns forwarding off.
     */
    public void configure(Handler handler_, int message_) {
        handler = handler_;
        message = message_;
    }

    @Override
    public void onAutoFocus(boolean success_, Camera camera_) {
        if (handler != null) {
            // The success flag is carried boxed in Message.obj.
            Message mess = handler.obtainMessage(message, success_);
            // Delivers the result after 1750 ms; the handler is used only once.
            handler.sendMessageDelayed(mess, 1750L);
            // Later autofocus callbacks are dropped until configure is called again.
            handler = null;
        }
    }

}
