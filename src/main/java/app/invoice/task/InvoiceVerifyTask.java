/*
 * Verifies one invoice Item in the background and reports the outcome through VerifyCallback as a
 * success flag plus either earned points or a negative code. doInBackground picks one of three
 * routes from the item's stored JSON string. JSON with an amount key is uploaded raw and handled
 * by handleAmountResponse. An empty string triggers a remote detail query, and that reply, like
 * other stored JSON, goes to saveInvoiceFromJson, which stores the item (building a raw code if
 * none exists) and then has lookupByRaw upload that code for handleSaveResponse to settle. On
 * success branches the item is updated in place and persisted through the application's client
 * before the callback fires.
 */
package app.invoice.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.EinvoiceApi;
import app.invoice2.InvoiceRecord;
import app.prefs.AppUtil;

import org.apache.commons.lang3.StringUtils;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.bean.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that verifies invoice data via remote API.
 */
public class InvoiceVerifyTask extends AsyncTask<Item, Void, Void> {

    /**
     * Used for API calls and to reach the MyApplication client; its application context must be a
     * MyApplication, or the casts below throw and the failure is reported as -1.
     */
    public Context context;
    /**
     * Receives the outcome: success calls pass the point count, failures pass 0 or a negative code
     * that identifies the failing step.
     */
    public VerifyCallback callback;

    /**
     * When success is false, point is a code: 0 for unparsable JSON in the first check, -1 for
     * save or parse errors, -2 for a failed remote query, -3 when the server reports the invoice
     * already exists, and -4 for a failed amount upload.
     */
    public interface VerifyCallback {
        void onResult(boolean success, int point);
    }

    public InvoiceVerifyTask(Context context, VerifyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Item... params) {
        // Only the first item is handled, so the call needs at least one argument.
        Item invoiceItem = params[0];

        boolean hasAmount = false;
        // The stored JSON is parsed here only to see whether it carries an amount; a parse failure
        // reports (false, 0) and stops before any branch runs.
        if (!invoiceItem.getJson_string().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(invoiceItem.getJson_string());
                hasAmount = jsonObject.has("amount");
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
                callback.onResult(false, 0);
                return null;
            }
        }

        // The branches are exclusive: an amount goes through the raw upload, an empty string means
        // nothing is stored yet so details are fetched, and any other JSON is parsed again and
        // saved directly.
        if (hasAmount) {
            EinvoiceApi.uploadInvoiceRaw(context, invoiceItem, (status, response) -> {
                handleAmountResponse(invoiceItem, status, response);
            });
        } else if (invoiceItem.getJson_string().isEmpty()) {
            queryInvoiceRemote(context, invoiceItem, (status, response) -> {
                handleInvoiceResponse(invoiceItem, status, response);
            });
        } else if (!invoiceItem.getJson_string().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(invoiceItem.getJson_string());
                saveInvoiceFromJson(invoiceItem, jsonObject);
            } catch (JSONException e) {
                callback.onResult(false, -1);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        }

        // Results reach the caller only through the callback, which can come after this method
        // returns because the API calls take callbacks.
        return null;
    }

    private void handleAmountResponse(Item invoiceItem, boolean status, JSONObject response) {
        try {
            if (status) {
                // The name is the first non-empty of sellerParentNickname, sellerParentName and
                // sellerName; getString throws on a missing key, which ends in (false, -1).
                String name = "";
                if (response.getString("sellerParentNickname").isEmpty()) {
                    if (response.getString("sellerParentName").isEmpty()) {
                        name = response.getString("sellerName");
                    } else {
                        name = response.getString("sellerParentName");
                    }
                } else {
                    name = response.getString("sellerParentNickname");
                }
                boolean isExist = response.getString("is_exist").equals("1");
                // optInt falls back to 0 when point is absent, unlike handleSaveResponse, which
                // requires it.
                int point = response.optInt("point", 0);
                invoiceItem.setSellerName(name);
                invoiceItem.setPoint(String.valueOf(point));
                ((MyApplication) context.getApplicationContext()).getClient().updateSellerAndPoint(invoiceItem.getInvoice(), invoiceItem.getPeriod(), name, String.valueOf(point));
                // When is_exist is "1" the result is (false, -3), even though seller and points
                // have already been written.
                if (!isExist) {
                    callback.onResult(true, point);
                } else {
                    callback.onResult(false, -3);
                }
            } else {
                callback.onResult(false, -4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            callback.onResult(false, -1);
        }
    }

    private void handleInvoiceResponse(Item invoiceItem, boolean status, JSONObject response) {
        if (status) {
            saveInvoiceFromJson(invoiceItem, response);
        } else {
            callback.onResult(false, -2);
        }
    }

    public void queryInvoiceRemote(Context context, Item item, InvoiceRecord.InvoiceCallback callback) {
        String date = item.getDate();
        // Reformats a yyyyMMdd date, e.g. "20240315" becomes "2024/03/15"; the date needs at least
        // eight characters or substring throws.
        String dateStr = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
        EinvoiceApi.queryInvoiceDetail(context, item.getInvoice(), dateStr, item.getRandom_num(), "", item.getPeriod(), callback::onResult);
    }

    public final void saveInvoiceFromJson(Item invoiceItem, JSONObject response) {
        try {
            // msg is read first, so a reply without msg throws and reports -1 even when code is
            // "200".
            if (response.getString("msg").contains("成功") || response.getString("code").equals("200")) {
                // Only replies carrying invPeriod overwrite the item's stored JSON string.
                if (response.has("invPeriod")) {
                    invoiceItem.setJson_string(response.toString());
                }
                if (invoiceItem.getRaw().isEmpty()) {
                    // Build the raw code from the invoice fields; the year is converted to the ROC calendar
                    String invoiceDate = invoiceItem.getDate();
                    // year - 1911 is evaluated before the string concatenation, so 2024
                    // contributes 113, followed by the month and day strings from padTwoDigits.
                    int year = Integer.parseInt(invoiceDate.substring(0, 4));
                    int month = Integer.parseInt(invoiceDate.substring(4, 6));
                    int day = Integer.parseInt(invoiceDate.substring(6, 8));
                    StringBuffer buffer = new StringBuffer();
                    // The amount is rounded to an integer, written in hex and left-padded with
                    // zeros to eight characters, e.g. money "250.4" rounds to 250, hex "fa",
                    // giving "000000fa"; an empty seller BAN becomes eight zeros.
                    buffer
                            .append(invoiceItem.getInvoice())
                            .append(year - 1911 + AppUtil.padTwoDigits(month) + AppUtil.padTwoDigits(day))
                            .append(invoiceItem.getRandom_num())
                            .append("00000000")
                            .append(StringUtils.leftPad(Integer.toHexString((int) Math.round(Double.parseDouble(invoiceItem.getMoney()))), 8, "0"))
                            .append("00000000")
                            .append(invoiceItem.getSellerBan().isEmpty() ? "00000000" : invoiceItem.getSellerBan())
                            .append("************************");
                    invoiceItem.setRaw(buffer.toString());
                }

                ((MyApplication) context.getApplicationContext()).getClient().updateItem(invoiceItem);
                // The raw code is uploaded only after the item is persisted, and the upload's
                // reply decides the final callback.
                lookupByRaw(invoiceItem);
            } else {
                callback.onResult(false, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            callback.onResult(false, -1);
        }
    }

    /**
     * Uploads the item's raw code, which must already be set, as saveInvoiceFromJson ensures.
     */
    public final void lookupByRaw(Item invoiceItem) {
        EinvoiceApi.uploadRawCode(context, invoiceItem.getRaw(), (status, response) -> {
            handleSaveResponse(invoiceItem, status, response);
        });
    }

    private void handleSaveResponse(Item invoiceItem, boolean status, JSONObject response) {
        try {
            if (status) {
                String name = "";
                if (response.getString("sellerParentNickname").isEmpty()) {
                    if (response.getString("sellerParentName").isEmpty()) {
                        name = response.getString("sellerName");
                    } else {
                        name = response.getString("sellerParentName");
                    }
                } else {
                    name = response.getString("sellerParentNickname");
                }
                boolean isExist = response.getString("is_exist").equals("1");
                // getInt requires point, so a reply lacking it ends in (false, -1).
                int point = response.getInt("point");
                invoiceItem.setSellerName(name);
                invoiceItem.setPoint(String.valueOf(point));
                ((MyApplication) context.getApplicationContext()).getClient().updateItem(invoiceItem);
                if (!isExist) {
                    callback.onResult(true, point);
                } else {
                    callback.onResult(false, -3);
                }
            } else {
                // A failed upload reports -1 here, not the -4 of the amount path.
                callback.onResult(false, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            callback.onResult(false, -1);
        }
    }
}
