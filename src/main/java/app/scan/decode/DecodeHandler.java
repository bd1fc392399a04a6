/*
 * Decodes camera frames on the decode thread and reports the outcome to the capture fragment's
 * handler. Each decode message rotates the frame a quarter turn, crops it through CameraManager,
 * binarizes it and runs the multi-format reader with the hints given at construction. A hit is
 * posted as decode_succeeded with the result and a cropped grayscale bitmap, and a miss as
 * decode_failed. A quit message stops this thread's looper.
 */
package app.scan.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import app.camera.CameraManager;
import app.camera.CroppedLuminanceSource;

import analysis.ui.CaptureFragment;

import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

import money.com.cwinvoice.R;

public final class DecodeHandler extends Handler {

    public static final String TAG = DecodeHandler.class.getSimpleName();

    public final CaptureFragment activity;
    public final MultiFormatReader multiFormatReader;

    public DecodeHandler(CaptureFragment activity, Hashtable<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.decode:
            // obj is the frame bytes, and arg1 and arg2 are its width and height, as
            // PreviewCallbackHandler packs them.
            decode((byte[]) message.obj, message.arg1, message.arg2);
            break;
            case R.id.quit:
            Looper.myLooper().quit();
            break;
        }
    }

    public final void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        // 將畫面旋轉 90 度
        byte[] rotatedData = new byte[data.length];
        // Only the first width*height bytes are rotated. With width 4 and height 3, source (0,0)
        // lands at index 2, the end of the first row, so the top row becomes the right column.
        // Bytes beyond width*height stay zero.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        // The rotated frame is height wide and width tall.
        int tmp = width; // Here we are swapping
        width = height;
        height = tmp;

        CameraManager cameraManager = CameraManager.getInstance();

        CroppedLuminanceSource source = cameraManager.buildLuminanceSource(rotatedData, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException | IllegalArgumentException re) {
            // continue
        } finally {
            // reset runs after every attempt, hit or miss, so no reader state carries into the
            // next frame.
            multiFormatReader.reset();
        }

        if (rawResult != null) {
            Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            Bitmap barcode = source.renderCroppedBitmap();
            bundle.putParcelable("barcode_bitmap", barcode);
            message.setData(bundle);
            // The target is null when getHandler returns null, and in that case the message is
            // dropped.
            if (message.getTarget() != null) {
                message.sendToTarget();
            }
        } else {
            Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
            if (message.getTarget() != null) {
                message.sendToTarget();
            }
        }
    }
}
