/*
 * Wraps another detector so that it sees only the left four fifths of each camera frame. The frame
 * data is read as an NV21 image, that region is compressed to JPEG and decoded to a bitmap, and a
 * new frame built from it goes to the wrapped detector. isOperational and release pass through to
 * the wrapped detector.
 */
package app.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;

public class YuvFrameDetector extends Detector {
    public Detector delegate;

    public YuvFrameDetector(Detector delegate, int width, int height) {
        this.delegate = delegate;
    }

    @Override
    public SparseArray detect(Frame frame) {
        // Crop width uses integer math; a frame 1280 pixels wide gives 1024.
        int sliceX = frame.getMetadata().getWidth() * 4 / 5;
        YuvImage image = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The crop keeps the full height, and quality 100 keeps as much detail as JPEG allows for
        // the detector.
        image.compressToJpeg(new Rect(0, 0, sliceX, frame.getMetadata().getHeight()), 100, stream);
        byte[] bytes = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The original rotation is carried over so the detector can orient the cropped image.
        Frame cutFrame = new Frame.Builder()
                .setBitmap(bitmap)
                .setRotation(frame.getMetadata().getRotation())
                .build();

        return delegate.detect(cutFrame);
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public void release() {
        delegate.release();
        // The wrapped detector is released first, then this one.
        super.release();
    }
}
