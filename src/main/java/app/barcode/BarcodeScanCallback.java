/*
 * Acts as the MultiProcessor factory for barcode detection: each newly detected barcode is passed
 * straight to the scanning activity, and returning null means no tracker follows that barcode.
 */
package app.barcode;

import com.google.android.gms.vision.barcode.Barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

import money.com.cwinvoice.activity.BarcodeEventScanActivity;

public final class BarcodeScanCallback implements MultiProcessor.Factory
{
    public final BarcodeEventScanActivity activity;

    public BarcodeScanCallback(BarcodeEventScanActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final Tracker create(Object barcode)
    {
        // The cast holds because this factory is built for a barcode detector.
        this.activity.onBarcodeFound((Barcode) barcode);

        return null;
    }
}
