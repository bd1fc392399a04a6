/*
 * Forwards a camera preview frame to a registered Handler as one message that carries the frame
 * bytes and the camera resolution. Each handler gets one frame only: it is cleared once the
 * message is sent, so setPreviewHandler must be called again before the next frame is wanted.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

// 將預覽畫面轉交給指定的 Handler
public final class PreviewCallbackHandler implements Camera.PreviewCallback {

    public static final String TAG = PreviewCallbackHandler.class.getSimpleName();

    public final CameraConfigurationManager configManager;
    public final boolean useOneShot;
    public Handler handler;
    public int message;

    public PreviewCallbackHandler(CameraConfigurationManager configManager, boolean useOneShot) {
        this.configManager = configManager;
        this.useOneShot = useOneShot;
    }

    public void setPreviewHandler(Handler previewHandler, int previewMessage) {
        handler = previewHandler;
        message = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();
        if (!useOneShot) {
            // set this to null to stop new image
            camera.setPreviewCallback(null);
        }
        if (handler != null) {
            Message message = handler.obtainMessage(this.message, cameraResolution.x,
                    cameraResolution.y, data);
            // Cleared before sending, so later frames are dropped until a handler is set again.
            handler = null;
            message.sendToTarget();
        }
    }

}
