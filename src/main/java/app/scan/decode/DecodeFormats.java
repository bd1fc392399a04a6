/*
 * Holds fixed groups of ZXing barcode formats as static vectors, filled once when the class loads.
 * DecodeThread copies QR_CODE_FORMATS as its default when it is given no formats.
 */
package app.scan.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

public final class DecodeFormats {

    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Retail product codes; the 5 is only an initial capacity for these four.
     */
    public static final Vector<BarcodeFormat> PRODUCT_FORMATS;
    static {
        PRODUCT_FORMATS = new Vector<BarcodeFormat>(5);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
    }

    /**
     * Linear codes of the Code 39, 93 and 128 family.
     */
    public static final Vector<BarcodeFormat> INDUSTRIAL_FORMATS;
    static {
        INDUSTRIAL_FORMATS = new Vector<BarcodeFormat>(3);
        INDUSTRIAL_FORMATS.add(BarcodeFormat.CODE_39);
        INDUSTRIAL_FORMATS.add(BarcodeFormat.CODE_93);
        INDUSTRIAL_FORMATS.add(BarcodeFormat.CODE_128);
    }

    /**
     * Single-format group, the decode thread's fallback.
     */
    public static final Vector<BarcodeFormat> QR_CODE_FORMATS;
    static {
        QR_CODE_FORMATS = new Vector<BarcodeFormat>(1);
        QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
    }

    public static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS;
    static {
        DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(1);
        DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);
    }
}
