/*
 * Builds form-parameter maps for invoice queries and point uploads and sends them.
 * queryInvoiceDetail runs its request on a new thread and hands the parsed reply back on the main
 * thread. The two upload methods go through InvoiceApi.post, and the carrier methods call
 * HttpUtil.postForm directly on the caller's thread. The device id comes from
 * AppHelper.getDeviceUuid and the login from UserSession, except in fetchCarrierInvoiceRaw, which
 * takes the card values as arguments and sends a fresh random UUID.
 */
package app.feature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.invoice2.HttpUtil;
import app.prefs.AppHelper;

import java.util.HashMap;
import java.util.UUID;

import money.com.cwinvoice.bean.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ministry of Finance e-invoice queries, and uploads of invoices to the app's own backend for
 * points. Every URL is AppHelper.serverUrl plus a path. Dates are yyyy/MM/dd.
 */
public class EinvoiceApi {

    /**
     * MOF invoice detail. cb gets true with any JSON reply, on the main thread; the caller checks
     * its "code" ("200") or "invPeriod". A failed request or a body that is not JSON gives false
     * and null.
     */
    public static void queryInvoiceDetail(Context context, String invNum, String invDate, String randomNumber, String sellerId, String period, final InvoiceApi.JsonCallback cb) {
        // The map is filled completely before the worker thread starts and is not changed
        // afterwards.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", "0.5");
        params.put("action", "qryInvDetail");
        params.put("invNum", invNum);
        params.put("invDate", invDate);
        // The invoice period is sent as invTerm.
        params.put("invTerm", period);
        params.put("randomNumber", randomNumber);
        params.put("sellerID", sellerId);
        params.put("UUID", AppHelper.getDeviceUuid(context));
        params.put("appID", "YOUR_APP_ID");
        new Thread(() -> {
            // The network call runs here on the worker thread, off the caller's thread.
            String body = HttpUtil.postForm(AppHelper.serverUrl + "/PB2CAPIVAN/invapp/InvApp", params);
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Copied into a final local because the lambda below can only capture effectively
            // final variables.
            final JSONObject result = json;
            // Posting through a main-looper Handler makes cb run on the UI thread even though the
            // request ran on the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(result != null, result));
        }).start();
    }

    /**
     * The item date is yyyyMMdd, for example 20230315 is sent as 2023/03/15.
     */
    public static void queryInvoice(Context context, Item item, InvoiceApi.JsonCallback cb) {
        String date = item.getDate();
        // The date must have at least 8 characters, or substring throws
        // StringIndexOutOfBoundsException.
        String invDate = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
        queryInvoiceDetail(context, item.getInvoice(), invDate, item.getRandom_num(), "", item.getPeriod(), cb);
    }

    /**
     * Uploads the raw left QR text for points. Success is statusCode "200" with the seller names,
     * point and is_exist; a 402 or another code comes back as false with the reply.
     */
    public static void uploadRawCode(Context context, String raw, InvoiceApi.JsonCallback cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("raw", raw);
        // The access token and the device uuid are added to every upload.
        params.put("access_token", UserSession.getAccessToken(context));
        params.put("uuid", AppHelper.getDeviceUuid(context));
        InvoiceApi.post("/einvoice/upload-raw", params, cb);
    }

    /**
     * Same upload as uploadRawCode, with the item's stored MOF detail JSON as "detail".
     */
    public static void uploadInvoiceRaw(Context context, Item item, InvoiceApi.JsonCallback cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("raw", item.getRaw());
        // detail is the JSON string the item holds, sent unchanged.
        params.put("detail", item.getJson_string());
        params.put("access_token", UserSession.getAccessToken(context));
        params.put("uuid", AppHelper.getDeviceUuid(context));
        InvoiceApi.post("/einvoice/upload-raw", params, cb);
    }

    /**
     * MOF carrier invoice headers of the bound phone barcode between the two dates. Blocking: it
     * runs on the calling thread and calls cb there before returning, so call it off the main
     * thread. cb gets the body as it is ({"code", "details"}); the flag is false only when the
     * request failed.
     */
    public static void checkCarrierInvoices(Context context, String startDate, String endDate, InvoiceApi.StringCallback cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", "0.5");
        params.put("cardType", "3J0002");
        params.put("cardNo", UserSession.getBarcode(context));
        params.put("expTimeStamp", "2147483647");
        params.put("action", "carrierInvChk");
        // The time stamp is the current Unix second plus 30. At 1700000000000 ms it sends
        // 1700000030.
        params.put("timeStamp", String.valueOf((System.currentTimeMillis() / 1000L) + 30L));
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("onlyWinningInv", "N");
        params.put("uuid", AppHelper.getDeviceUuid(context));
        params.put("appID", "YOUR_APP_ID");
        // cardEncrypt carries the stored verify code that goes with the barcode in cardNo.
        params.put("cardEncrypt", UserSession.getVerifyCode(context));
        String body = HttpUtil.postForm(AppHelper.serverUrl + "/PB2CAPIVAN/invServ/InvServ", params);
        // The flag is false only when the body starts with "0,", which is how HttpUtil marks a
        // failed request.
        cb.onResult(!body.startsWith("0,"), body);
    }

    /**
     * MOF detail of one carrier invoice. Blocking, so call it off the main thread. Returns the
     * body as it is, or HttpUtil's "0,<message>" on failure.
     */
    public static String fetchCarrierInvoiceRaw(Item item, String cardNo, String cardEncrypt, String invDate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", "0.5");
        params.put("cardType", "3J0002");
        params.put("cardNo", cardNo);
        params.put("expTimeStamp", "2147483647");
        params.put("action", "carrierInvDetail");
        params.put("timeStamp", String.valueOf((System.currentTimeMillis() / 1000L) + 30L));
        params.put("invNum", item.getInvoice());
        params.put("invDate", invDate);
        // A new random UUID is made on every call, unlike the other methods, which send the stored
        // device id.
        params.put("uuid", UUID.randomUUID().toString());
        params.put("appID", "YOUR_APP_ID");
        params.put("cardEncrypt", cardEncrypt);
        return HttpUtil.postForm(AppHelper.serverUrl + "/PB2CAPIVAN/invServ/InvServ", params);
    }
}
