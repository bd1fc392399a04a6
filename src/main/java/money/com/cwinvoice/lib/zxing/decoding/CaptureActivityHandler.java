/*
 * Runs the camera scan loop for a CaptureFragment on the thread that owns this handler. The
 * constructor starts a low-priority DecodeThread and the camera preview, then starts the first
 * decode. After that the camera and decode thread send messages here. A failed decode requests
 * another frame. A finished focus pass requests another while the state is PREVIEW. A success
 * moves to SUCCESS and gives the Result to the fragment, which stops the loop until
 * restart_preview arrives. The state field gates all of this: PREVIEW while scanning, SUCCESS
 * after a hit, DONE after quitSynchronously.
 */
package money.com.cwinvoice.lib.zxing.decoding;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import analysis.ui.CaptureFragment;
import app.camera.CameraManager;
import app.scan.decode.DecodeThread;
import app.scan.view.ViewfinderResultPointCallback;

import java.util.Vector;

import money.com.cwinvoice.R;

public final class CaptureActivityHandler extends Handler {

    public static final String tag = CaptureActivityHandler.class.getSimpleName();

    public final CaptureFragment activity;
    public final DecodeThread decodeThread;
    public State state;

    public enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    public CaptureActivityHandler(CaptureFragment activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
                new ViewfinderResultPointCallback(activity.getViewfinder()));
        decodeThread.setPriority(Thread.MIN_PRIORITY);
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard, so it
        // switches to PREVIEW and requests the first frame and focus pass.
        state = State.SUCCESS;

        // 启动摄像头的预览。这将显示在预览，但处理的扫描还没有开始
        CameraManager.getInstance().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // When one auto focus pass finishes, start another.
                if (state == State.PREVIEW) {
                    CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
                }
                break;
            case R.id.restart_preview:
                restartPreviewAndDecode();
                break;
            case R.id.decode_succeeded:
                // Leaving PREVIEW stops the auto_focus case from asking for focus again, and no
                // new frame is requested here, so scanning pauses until restartPreviewAndDecode
                // runs.
                state = State.SUCCESS;
                Result result = (Result) message.obj;
                activity.onDecodeResult(result, 0);
                break;
            case R.id.decode_failed:
                // When one decode fails, start another.
                state = State.PREVIEW;
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                break;
            case R.id.launch_product_query:
                // The message object must be a String URL; FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                // makes the launched viewer drop out of the task when the task is reset.
                String url = (String) message.obj;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
                break;
        }
    }

    public void quitSynchronously() {
        // DONE is set first so a late auto_focus message no longer re-requests focus and
        // restartPreviewAndDecode does nothing.
        state = State.DONE;
        CameraManager.getInstance().stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        try {
            // Waits for the decode thread to finish after it handles quit; an interrupt is
            // swallowed, so shutdown goes on without waiting further.
            decodeThread.join();
        } catch (InterruptedException e) {
        }

        // 清除可能已进入消息队列中的任何消息。
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        // Ends the loop of the thread this handler runs on.
        getLooper().quit();
    }

    /**
     * Unlike quitSynchronously, this leaves the decode thread running and the state unchanged; it
     * only stops the preview and drops results already queued.
     */
    public void pause() {
        CameraManager.getInstance().stopPreview();
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    public void restartPreviewAndDecode() {
        // The guard means only a move out of SUCCESS starts a new frame and focus request, so a
        // restart while already scanning adds no extra requests.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
            activity.clearViewfinderResultAsync();
        }
    }

}
