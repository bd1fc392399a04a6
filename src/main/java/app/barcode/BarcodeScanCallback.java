package app.barcode;

import com.google.android.gms.vision.barcode.Barcode;

import d.h.b.d.s.d_2;
import d.h.b.d.s.e_2;

import money.com.cwinvoice.activity.BarcodeEventScanActivity;

public final class BarcodeScanCallback implements d_2.b_2
{
    public final BarcodeEventScanActivity activity;

    public BarcodeScanCallback(BarcodeEventScanActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Casts the result to a Barcode and hands it to the activity; any other type throws
     * ClassCastException.
     */
    @Override
    public final e_2 a(Object barcode)
    {
        this.activity.onBarcodeFound((Barcode) barcode);

        return null;
    }
}
