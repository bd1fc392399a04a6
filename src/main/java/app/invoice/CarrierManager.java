/*
 * Lazily created singleton that holds a carrier list and account and preference values read
 * through UserSession and AppHelper. loadSettings copies session and preference values into the
 * public fields. loadCarriers rebuilds the list from a JSON array string kept in preferences.
 * updateCarriers rebuilds it from a response object, always with the barcode entry first, and then
 * stores that object. Only creation is synchronized, so every caller shares the same unguarded
 * fields.
 */
package app.invoice;

import android.content.Context;

import app.feature.UserSession;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.bean.CarrierItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierManager {
    public List<CarrierItem> carrierItems = new ArrayList<>();
    public String carrierId;
    public String carrierNo;
    public String carrierKey;

    public int syncInterval;
    public boolean soundEnabled;
    public boolean hintEnabled;

    public boolean verified;

    public boolean isLinked;
    public Calendar calendar = Calendar.getInstance();

    public boolean enabled;
    /**
     * Volatile so that, under double-checked locking, a thread that skips the lock still sees a
     * fully built object.
     */
    public static volatile CarrierManager instance;

    public static CarrierManager getInstance() {
        if (instance == null) {
            synchronized (CarrierManager.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new CarrierManager();
                }
            }
        }
        return instance;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public List<CarrierItem> getCarrierItems() {
        return carrierItems;
    }

    public String getCarrierNo() {
        return carrierNo;
    }

    public String getCarrierKey() {
        return carrierKey;
    }

    /**
     * Until this runs, the string getters return null. carrierNo holds the access token, carrierId
     * the barcode and carrierKey the verify code, and verified comes from the NFC check. Unset
     * preferences default to an interval of 3 with both flags true.
     */
    public void loadSettings(Context context) {
        isLinked = UserSession.isLoggedIn(context);
        carrierNo = UserSession.getAccessToken(context);
        carrierId = UserSession.getBarcode(context);
        carrierKey = UserSession.getVerifyCode(context);
        verified = AppHelper.hasNfc(context);
        syncInterval = AppHelper.getIntPref(context, "option_carrier_syn_interval", 3);
        soundEnabled = AppHelper.getBooleanPref(context, "isSound", true);
        hintEnabled = AppHelper.getBooleanPref(context, "showMissionHint", true);
    }

    public boolean isVerified() {
        return verified;
    }


    public void loadCarriers(Context context) {
        // Cleared first, so an empty stored string leaves an empty list, and a parse failure keeps
        // only the entries read before the bad one.
        this.carrierItems.clear();
        String jsonArrayString = AppHelper.getStringPref(context, "key_jsonArray_carrier_list", "");
        if (!jsonArrayString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CarrierItem item = new CarrierItem();
                    String carrierType = jsonObject.getString("carrierType");
                    String carrierName = jsonObject.getString("carrierName");
                    // The id is read from "carrierId2"; getString throws when any of the three
                    // keys is absent, and that ends the whole loop.
                    String carrierId = jsonObject.getString("carrierId2");
                    item.setCarrierId(carrierId);
                    item.setCarrierName(carrierName);
                    item.setCarrierType(carrierType);
                    this.carrierItems.add(item);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    public void updateCarriers(Context context, JSONObject jsonObject) {

        // optString gives an empty string when barcode is absent, and that value is still saved
        // before the list is rebuilt; the first entry below reads it back.
        String barcode = jsonObject.optString("barcode");
        UserSession.setBarcode(context,barcode);

        carrierItems.clear();

        // Added before any parsing that can fail, so the list always holds at least this barcode
        // entry with its fixed type code and label.
        CarrierItem mobileInvoice = new CarrierItem();
        mobileInvoice.setCarrierType("3J0002");
        mobileInvoice.setCarrierName("我的手機條碼");
        mobileInvoice.setCarrierId(UserSession.getBarcode(context));
        carrierItems.add(mobileInvoice);

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("carriers");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject carrierObject = jsonArray.getJSONObject(i);
                CarrierItem carrierItem = new CarrierItem();
                // isNull is true both for JSON null and for an absent key, so an entry missing any
                // of the three fields is skipped without error.
                if (carrierObject.isNull("carrier_type") || carrierObject.isNull("name") || carrierObject.isNull("carrier_no")) {
                } else {
                    String carrierType = carrierObject.getString("carrier_type");
                    String carrierName = carrierObject.getString("name");
                    String carrierNo = carrierObject.getString("carrier_no");
                    carrierItem.setCarrierName(carrierName);
                    carrierItem.setCarrierId(carrierNo);
                    carrierItem.setCarrierType(carrierType);
                    carrierItems.add(carrierItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
        }

        // Reached whether or not parsing succeeded, so the raw response is stored even when only
        // the barcode entry was built.
        AppHelper.putStringPref(context,"login_path",jsonObject.optString("login_path",""));
        AppHelper.putStringPref(context, "jsonObj_login_result", jsonObject.toString());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
