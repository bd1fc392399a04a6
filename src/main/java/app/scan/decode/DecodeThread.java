/*
 * Runs a looper thread for decoding. The constructor builds the decode hints, run creates the
 * DecodeHandler on this thread's looper, and getHandler blocks on a latch until that handler
 * exists, so getHandler can be called right after start().
 */
package app.scan.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import analysis.ui.CaptureFragment;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

// 解碼執行緒，在自己的 Looper 上建立 DecodeHandler
public final class DecodeThread extends Thread {
    public final CaptureFragment activity;
    public final Hashtable<DecodeHintType, Object> hints;
    public Handler handler;
    public final CountDownLatch handlerInitLatch;

    public DecodeThread(CaptureFragment activity, Vector<BarcodeFormat> decodeFormats, String characterSet, ResultPointCallback callback) {
        this.activity = activity;
        handlerInitLatch = new CountDownLatch(1);
        hints = new Hashtable<DecodeHintType, Object>(4);
        // A null or empty format list falls back to QR codes only.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormats.QR_CODE_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Hashtable rejects null values, so callback must not be null.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
    }

    public Handler getHandler() {
        try {
            // If interrupted, the wait ends early and handler may still be null.
            handlerInitLatch.await();       // 等待 handler 建立完成
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        // Released only after handler is assigned, so callers of getHandler see it set.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
