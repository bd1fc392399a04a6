/*
 * Fetches the carriers linked to one card from the server and hands them to a listener. The
 * constructor seeds the list with a phone-barcode entry built from its own arguments.
 * doInBackground sends a signed form request and appends each carrier in the reply after that
 * entry. onPostExecute then passes the success flag and the list to the listener. Because of the
 * seed entry, the list the listener gets is never empty, even when loading fails.
 */
package app.invoice.task;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.crypto.CryptoUtils;
import app.invoice2.HttpUtil;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import money.com.cwinvoice.bean.CarrierItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 從雲端取得載具歸戶清單
public class CarrierLoadTask extends AsyncTask<String, Void, Boolean> {
    public static String TAG = CarrierLoadTask.class.getSimpleName();
    public Context context;
    public CarriersListener listener;
    public String cardType;
    public String cardNo;
    public String cardEncrypt;
    public List<CarrierItem> carriers;

    public CarrierLoadTask(Context context, String cardType, String cardNo, String cardEncrypt) {
        this.context = context;
        this.cardType = cardType;
        this.cardNo = cardNo;
        this.cardEncrypt = cardEncrypt;

        // Seeded here, before any request, so the phone-barcode carrier is always first in the
        // list.
        carriers = new ArrayList<CarrierItem>();
        CarrierItem phoneCarrierItem = new CarrierItem();
        phoneCarrierItem.setCarrierType(cardType);
        phoneCarrierItem.setCarrierId(cardNo);
        phoneCarrierItem.setCarrierName("手機條碼");
        carriers.add(phoneCarrierItem);
    }

    @Override
    public Boolean doInBackground(String... params) {
        Boolean loadSuccess = true;

        HashMap<String, String> map = new HashMap<String, String>();
        String version = "1.0";
        String serial = "0001111111";
        String action = "qryCarrierAgg";

        // Request time in epoch seconds, 20 seconds ahead of the device clock; the same value goes
        // into both the form and the signed string.
        String time_stamp = String.valueOf(System.currentTimeMillis() / 1000 + 20);
        map.put("version", version);
        map.put("serial", serial);
        map.put("action", action);
        map.put("cardType", cardType);
        map.put("cardNo", cardNo);
        map.put("cardEncrypt", cardEncrypt);
        map.put("appID", "YOUR_APP_ID");
        map.put("timeStamp", time_stamp);
        map.put("uuid", AppHelper.getDeviceUuid(this.context));
        // The signed string lists the same fields as the map, joined as key=value pairs with & in
        // alphabetical key order; its text must match the sent values, or the signature covers
        // different data.
        StringBuffer content = new StringBuffer();
        content.append("action=").append(action);
        content.append("&appID=").append("YOUR_APP_ID");
        content.append("&cardEncrypt=").append(Uri.parse(cardEncrypt));
        content.append("&cardNo=").append(Uri.parse(cardNo));
        content.append("&cardType=").append(cardType);
        content.append("&serial=").append(serial);
        content.append("&timeStamp=").append(time_stamp);
        content.append("&uuid=").append(AppHelper.getDeviceUuid(this.context));
        content.append("&version=").append(version);
        // 計算哈希
        String signature = CryptoUtils.hmacSha256(content.toString(), "YOUR_API_KEY");
        map.put("signature", signature);
        // The reply is parsed as JSON; any exception while parsing, such as a reply that is not a
        // JSON object, reaches the outer catch and the task returns false.
        String response = HttpUtil.postForm(AppHelper.serverUrl + "/PB2CAPIVAN/Carrier/Aggregate?", map);
        CarrierItem carrierItem = null;
        try {
            JSONObject responseObject = new JSONObject(response);
            String code = responseObject.getString("code");
            // The code is compared as text, so only "200" counts as success; any other code
            // returns false with the seed entry alone in the list.
            if (!code.equalsIgnoreCase("200")) {
                loadSuccess = false;
            } else {
                // 取得載具陣列
                try {
                    // If a field is missing partway through the array, carriers parsed before it
                    // stay in the list while the result becomes false.
                    JSONArray ary = responseObject.getJSONArray("carriers");
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject obj = ary.getJSONObject(i);

                        carrierItem = new CarrierItem();
                        String carrierType = obj.getString("carrierType");
                        String carrierName = obj.getString("carrierName");
                        String carrierId2 = obj.getString("carrierId2");

                        carrierItem.setCarrierName(carrierName);
                        carrierItem.setCarrierId(carrierId2);
                        carrierItem.setCarrierType(carrierType);
                        carriers.add(carrierItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadSuccess = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadSuccess = false;
            return false;
        }
        return loadSuccess;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    public void onPostExecute(Boolean result) {
        // context is cast to Activity; the listener is skipped once that Activity is finishing.
        if (context != null && !((Activity) context).isFinishing()) {
            if (listener != null) {
                listener.onCarriersLoaded(result, carriers);
            }
        }
        super.onPostExecute(result);
    }

    public void setListener(CarriersListener listener) {
        this.listener = listener;
    }

    // 回呼 , listener
    public interface CarriersListener {
        void onCarriersLoaded(boolean result, List<CarrierItem> carriers);

    }
}
