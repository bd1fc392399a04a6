/*
 * Holds one invoice's fields, filled either from a stored Item or by parsing colon-separated text
 * whose first segment packs fixed-width fields. Parsing reads number, ROC date, random code, hex
 * amounts and ids by offset, derives a Gregorian date and a two-month period, then reads encoding,
 * remark and extras from later tokens. After the text constructor, a null invoiceNumber means the
 * text was skipped or failed. The query methods hand the fields or raw text to EinvoiceApi.
 */
package app.invoice2;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.EinvoiceApi;
import app.prefs.AppHelper;

import money.com.cwinvoice.bean.Item;

import org.json.JSONObject;

public class InvoiceRecord {
    public String raw = null;
    public String invoiceNumber = null;  // 發票號碼
    public String randomCode = null;   // 隨機碼
    public String date = null;   // 發票日期 yyyy/MM/dd
    public String gregorianDate = null; // yyyyMMdd
    public String period = null;
    public String salesAmount = null;  // 銷售金額
    public String totalAmount = null;  // 總金額
    public String sellerId = null; // 賣方id
    public String buyerId = null; // 買方id
    public String sellerName = null; //賣方名稱
    public String buyerName = null;  //買方名稱
    public String productName = null;  // 商品名稱
    public String encoding = "";
    public String remark = null;
    public String extraFirst = null;
    public String extraSecond = null;

    /**
     * Expects getDate() as yyyyMMdd, so "20230315" becomes "2023/03/15"; a shorter string throws.
     */
    public InvoiceRecord(Item curItem) {
        String convertString = curItem.getDate();
        date = "" + convertString.subSequence(0, 4) + "/" + convertString.subSequence(4, 6) + "/" + convertString.subSequence(6, 8);
        invoiceNumber = curItem.getInvoice();
        randomCode = curItem.getRandom_num();
        period = curItem.getPeriod();
        sellerId = "";
    }

    public InvoiceRecord(String text) {
        try {
            // Blank text, text starting with "**" and text under 76 characters all return early
            // with invoiceNumber still null.
            if (AppHelper.isBlankOrDefault(text)) {
                return;
            }

            if (text.startsWith("**")) {
                return;
            }

            raw = text;
            String[] tokens = raw.split(":");

            if (tokens == null || tokens.length <= 0) {
                return;
            }

            if (raw.length() < 76) {
                return;
            }

            String invoiceText = text.trim();


            // For a leading U+FEFF mark the text is cut so that offset 0 is the invoice number.
            char firstChar = invoiceText.substring(0, 10).toCharArray()[0];
            boolean bomDetected = firstChar == '\ufeff';
            if (bomDetected) {
                invoiceText = invoiceText.substring(1, invoiceText.length() - 1);
            }

            // Layout: 0-10 number, 10-17 ROC date yyyMMdd, 17-21 random code, 21-29 and 29-37 hex
            // amounts, 37-45 buyer id, 45-53 seller id.
            invoiceNumber = invoiceText.substring(0, 10);
            date = invoiceText.substring(10, 17);

            String rocYear = invoiceText.substring(10, 13);
            String month = invoiceText.substring(13, 15);

            // period uses the even month of the two-month span
            int monthVal = Integer.parseInt(month);
            // Odd months round up: "1120315" gives month 3, raised to 4, so period is "11204";
            // month 12 stays 12.
            if (monthVal % 2 == 1) {
                monthVal = monthVal + 1;
            }
            month = padTwoDigits(monthVal);

            period = rocYear + month;

            // Reads the 7-digit ROC date before replacing date with the yyyy/MM/dd form.
            parseRocDate(date);
            randomCode = invoiceText.substring(17, 21);


            salesAmount = hexToDecimal(invoiceText.substring(21, 29));
            totalAmount = hexToDecimal(invoiceText.substring(29, 37));

            buyerId = invoiceText.substring(37, 45);
            sellerId = invoiceText.substring(45, 53);

            // Extra Items
            if (tokens.length <= 1) {
                remark = extraFirst = extraSecond = "";
                return;
            }


            // Token 4 selects the encoding: "0" Big5, "1" UTF-8, "2" Base64; any other value
            // leaves encoding empty.
            if (tokens.length > 4) {
                String encodingCode = tokens[4];

                if (encodingCode.equalsIgnoreCase("0")) {
                    encoding = "Big5";
                }

                if (encodingCode.equalsIgnoreCase("1")) {
                    encoding = "UTF-8";
                }

                if (encodingCode.equalsIgnoreCase("2")) {
                    encoding = "Base64";
                }
            }

            remark = extraFirst = extraSecond = "";

            // Remark and extras are filled only with at least eight tokens; otherwise they stay
            // empty strings.
            if (tokens.length >= 8) {
                if (tokens.length > 5) {
                    remark = tokens[5];


                    if (encoding.equalsIgnoreCase("Big5")) {
                        remark = big5ToUtf8(remark);
                    }
                }

                if (tokens.length > 6) {
                    extraFirst = tokens[6];
                    extraSecond = tokens[7];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            // Any parse error, such as a non-numeric month, clears invoiceNumber to mark failure;
            // fields set before the error keep their values.
            invoiceNumber = null;
        }
    }

    /**
     * 4 gives "04"; 11 stays "11".
     */
    public static String padTwoDigits(int number) {
        String value = "" + number;

        if (value.length() == 1) {
            return "0" + value;
        }

        return value;
    }

    public void queryInvoice(Context context, final InvoiceCallback callback) {
        EinvoiceApi.queryInvoiceDetail(context, invoiceNumber, date, randomCode, sellerId, period, callback::onResult);
    }

    public void queryInvoiceByText(Context context, final InvoiceCallback callback) {
        if (AppHelper.isBlankOrDefault(raw)) {
            return;
        }

        try {

            // Strips a leading U+FEFF from the raw field itself; text under 10 characters throws
            // here, is logged, and is uploaded unchanged.
            char firstChar = raw.substring(0, 10).toCharArray()[0];
            boolean bomDetected = firstChar == '\ufeff';

            if (bomDetected) {
                raw = raw.substring(1, raw.length());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }


        EinvoiceApi.uploadRawCode(context, raw, callback::onResult);
    }

    /**
     * "000003E8" gives "1000"; digits accumulate in an int, so values above 7FFFFFFF wrap
     * negative.
     */
    public final String hexToDecimal(String hexString) {
        String numerals = "0123456789ABCDEF";
        String hex = hexString.toUpperCase();
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = numerals.indexOf(c);
            value = 16 * value + d;
        }
        return Integer.toString(value);
    }

    public final String big5ToUtf8(String input) {
        String output = "";

        try {
            // The scanner hands over decoded text, so its Big5 bytes are read back as Big5.
            byte[] bytes = input.getBytes("big5");
            output = new String(bytes, "big5");

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        // Returns the empty string when decoding fails, which blanks the remark.
        return output;
    }

    public final void parseRocDate(String date) {
        // ROC year plus 1911 gives the Gregorian year: "1120315" gives date "2023/03/15" and
        // gregorianDate "20230315".
        int yearInt = Integer.parseInt(date.substring(0, 3)) + 1911;
        String month = date.substring(3, 5);
        String day = date.substring(5, 7);
        this.date = String.format("%d/%s/%s", yearInt, month, day);
        this.gregorianDate = yearInt + month + day;
    }


    public interface InvoiceCallback {
        void onResult(boolean isSuccess, JSONObject result);
    }

}
