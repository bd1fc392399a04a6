/*
 * Sorts a card number into a brand by its first six digits, and stores a list of carrier items as
 * one JSON array string in an app preference.
 */
package money.com.cwinvoice.helper;

import android.content.Context;

import app.prefs.AppHelper;

import java.util.List;

import money.com.cwinvoice.bean.CarrierItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierHelper {

    public enum CREDIT_CARD_TYPE {
        VISA, MASTER, JCB, OTHER
    }

    /**
     * Only the first six characters are read; null, empty, shorter than six or not all digits
     * gives OTHER.
     */
    public static CREDIT_CARD_TYPE detectCardType(String cardNumber) {
        if (null == cardNumber || cardNumber.isEmpty()) {
            return CREDIT_CARD_TYPE.OTHER;
        }

        int frontSixDigit;
        try {
            frontSixDigit = Integer.parseInt(cardNumber.substring(0, 6));
        } catch (IndexOutOfBoundsException | NumberFormatException ex) {
            return CREDIT_CARD_TYPE.OTHER;
        }

        // Integer division isolates leading digits: 412345 / 100000 = 4 gives VISA; 521234 / 10000
        // = 52 gives MASTER; 353012 / 100 = 3530 gives JCB. Anything else, such as 601100, gives
        // OTHER.
        if (frontSixDigit / 100000 == 4) {
            //VISA: first digit of the card number = 4
            return CREDIT_CARD_TYPE.VISA;
        } else if (frontSixDigit / 100000 == 5 && (frontSixDigit / 10000 >= 51 && frontSixDigit / 10000 <= 55)) {
            //MasterCard: first digit of the card number = 5 && 51-55
            return CREDIT_CARD_TYPE.MASTER;
        } else if (frontSixDigit / 100000 == 3 && (frontSixDigit / 100 >= 3528 && frontSixDigit / 100 <= 3589)) {
            //JCB: first digit of the card number = 3 && 3528-3589
            return CREDIT_CARD_TYPE.JCB;
        } else {
            return CREDIT_CARD_TYPE.OTHER;
        }
    }

    public static void saveCarrierList(Context context, List<CarrierItem> carrierList) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Each item becomes an object with carrierType, carrierName and its id under the key
            // carrierId2. A JSONException ends the loop early, and the array built so far is still
            // saved below.
            for (int i = 0; i < carrierList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("carrierType", carrierList.get(i).getCarrierType());
                jsonObject.put("carrierName", carrierList.get(i).getCarrierName());
                jsonObject.put("carrierId2", carrierList.get(i).getCarrierId());
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Overwrites any earlier stored list; an empty list is saved as "[]".
        AppHelper.putStringPref(context, "key_jsonArray_carrier_list", jsonArray.toString());
    }
}
