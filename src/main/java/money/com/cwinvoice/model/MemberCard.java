package money.com.cwinvoice.model;

import com.google.zxing.BarcodeFormat;

import java.io.Serializable;

/**
 * Stores a membership card's display data, barcode value and numeric barcode format.
 * getZXingFormat turns that single-bit format code into the matching ZXing BarcodeFormat.
 */
public class MemberCard implements Serializable {
    public String name;
    public String title;
    public String color;
    public String barCode;
    /**
     * The default 2 maps to CODE_39, which is also what any unmapped code returns.
     */
    public int barCodeFormat = 2;
    public String bigIconUrl;
    public String smallIconUrl;
    public boolean isLove;
    public String parentBan;

    public BarcodeFormat getZXingFormat() {
        // The codes are single bits from 1 to 4096, with 2048 unmapped. For example, 256 gives
        // QR_CODE, and 2048 or 3 falls through to CODE_39.
        switch (barCodeFormat) {
            case 1:
                return BarcodeFormat.CODE_128;
            case 2:
                return BarcodeFormat.CODE_39;
            case 4:
                return BarcodeFormat.CODE_93;
            case 8:
                return BarcodeFormat.CODABAR;
            case 16:
                return BarcodeFormat.DATA_MATRIX;
            case 32:
                return BarcodeFormat.EAN_13;
            case 64:
                return BarcodeFormat.EAN_8;
            case 128:
                return BarcodeFormat.ITF;
            case 256:
                return BarcodeFormat.QR_CODE;
            case 512:
                return BarcodeFormat.UPC_A;
            case 1024:
                return BarcodeFormat.UPC_E;
            case 4096:
                return BarcodeFormat.AZTEC;

        }
        return BarcodeFormat.CODE_39;
    }
}
