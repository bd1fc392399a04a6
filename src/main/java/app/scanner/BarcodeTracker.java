/*
 * Connects barcode detection to the overlay and a listener. The graphic is added to the overlay on
 * each update and removed when the barcode goes missing or tracking ends, and each update also
 * reports the barcode to the DetectionListener.
 */
package app.scanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import money.com.cwinvoice.lib.barcodereader.camera.GraphicOverlay;

public class BarcodeTracker extends Tracker<Barcode> {
    public GraphicOverlay<BarcodeGraphic> overlay;
    public BarcodeGraphic graphic;
    public DetectionListener listener;

    public BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, DetectionListener listener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.listener = listener;
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onNewItem(int id, Barcode barcode) {
        graphic.setColorIndex(id);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
        // The graphic is re-added on every update, which is how it returns after onMissing removed
        // it.
        overlay.add(graphic);
        // The listener is called before the graphic stores the barcode, always with color -1.
        listener.onBarcodeDetected(barcode, -1);
        graphic.updateBarcode(barcode);
    }

    public interface DetectionListener {
        void onBarcodeDetected(Barcode barcode, int color);
    }
}
