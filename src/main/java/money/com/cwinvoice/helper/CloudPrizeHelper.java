/*
 * Caches winning-number lists per period and matches invoice numbers against them. Each list sits
 * in the "cloud_prize" preference store under "cloud:" + period + a suffix for one of four prize
 * kinds. fetchCloudPrizes downloads and saves these lists, and getPrizeStatus, hasAllPrizes and
 * isPrizeCached read them back. The text "NO DATA" marks a list as absent. resetPrizeData writes
 * that marker over stored lists, and initDefaultPrizeData writes it once into the default shared
 * preferences. One shared instance is created lazily by getInstance.
 */
package money.com.cwinvoice.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.invoice.task.InvoiceDao;
import app.feature.InvoiceApi;
import app.feature.PrizeChecker;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.bean.Item;

public class CloudPrizeHelper {
    public static CloudPrizeHelper instance;
    /**
     * Created on the first call and returned on every later call.
     */
    public static CloudPrizeHelper getInstance() {
        if(instance == null) {
            instance = new CloudPrizeHelper();
        }
        return instance;
    }

    /**
     * Kinds are checked in the order MEGA, KILO, EIGHT_HUNDRED, HUNDRED, and the first match wins:
     * "13", "12", "15", "14" respectively, or "0" for no match. A match means the invoice number
     * occurs anywhere inside the stored text, as contains does a substring search.
     */
    public String getPrizeStatus(Context context, Item item) {
        String status = "0";

        String period = item.getPeriod();
        String invoice_number = item.getInvoice();

        String megaPrizes = getPrizeText(context, period, PrizeListKind.MEGA);
        String kiloPrizes = getPrizeText(context, period, PrizeListKind.KILO);

        if(megaPrizes.contains(invoice_number)) {
            status = "13";
        } else {
            if(kiloPrizes.contains(invoice_number)) {
                status = "12";
            } else {
                // These two lists are read only when the higher kinds did not match.
                String eightHundredPrizes = getPrizeText(context, period, PrizeListKind.EIGHT_HUNDRED);
                if (eightHundredPrizes.contains(invoice_number)) {
                    status = "15";
                } else {
                    String hundredPrizes = getPrizeText(context, period, PrizeListKind.HUNDRED);
                    if (hundredPrizes.contains(invoice_number)) {
                        status = "14";
                    }
                }
            }
        }

        return status;
    }

    /**
     * Re-runs PrizeChecker on each item and writes to the application's DAO only for items whose
     * stored type differs from the new result.
     */
    public void syncItemTypes(Context context, List<Item> list) {
        InvoiceDao dao = ((MyApplication) FacebookSdk.getApplicationContext()).getClient();
        for(Item item : list) {
            String type = item.getType();
            String newType = PrizeChecker.checkPrize(context, item);
            if(!type.equals(newType)) {
                dao.updateType(item, newType);
            }
        }
    }

    public enum PrizeListKind {
        MEGA, KILO, EIGHT_HUNDRED, HUNDRED
    }

    public void initDefaultPrizeData(Context context) {
        if(context == null) {
            return ;
        }
        // Runs once per install: the flag is set after the attempt, even when an exception was
        // thrown, so a failed attempt is not retried.
        if(AppHelper.getBooleanPref(context, "clean_default_cloud_prize_already", false) == false) {
            try {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Subtracting 1911 turns, for example, year 2024 into 113, so keys look like
                // "cloud:11302_2000". The keys cover 2 years × 6 months × 4 kinds = 48.
                int YYY = Calendar.getInstance().get(Calendar.YEAR) - 1911;
                int[] yysList = new int[] {YYY - 1, YYY};
                String[] mmList = new String[] {"02", "04", "06", "08", "10", "12"};
                String[] keyList = new String[] {"_1000000", "_2000", "_800", "_500"};
                List<String> prizeKeys = new ArrayList<>();
                for (int yy : yysList) {
                    for (String mm : mmList) {
                        for (String key : keyList) {
                            String prizeKey = "cloud:" + yy + mm + key;
                            prizeKeys.add(prizeKey);
                        }
                    }
                }

                for (String key : prizeKeys) {
                    editor.putString(key, "NO DATA");
                }
                // All 48 placeholders go through one editor and are written together by apply,
                // which does not block the caller.
                editor.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }
            AppHelper.putBooleanPref(context, "clean_default_cloud_prize_already", true);
        }
    }

    /**
     * 重置獎號
     *
     * @param ignoreLastPeriod 是否連同本期與上期一併重置
     */
    public void resetPrizeData(Context context, boolean ignoreLastPeriod) {
        if(context == null) {
            return ;
        }
        try {
            String currentPeriod = AppUtil.getCurrentPeriod();
            String lastPeriod = AppUtil.getPreviousPeriodKey(currentPeriod);
            int YYY = Calendar.getInstance().get(Calendar.YEAR) - 1911;
            String[] mmList = new String[] {"02", "04", "06", "08", "10", "12"};
            String[] keyList = new String[] {"_1000000", "_2000", "_800", "_500"};
            List<String> prizeKeys = new ArrayList<>();
            for (String key : mmList) {
                // Only the current YYY's six periods are touched. For example, if the current
                // period is "11304" and the previous one is "11302", false resets 06, 08, 10 and
                // 12 only, while true resets all six.
                if(ignoreLastPeriod) {
                    for (String lkey : keyList) {
                        String prizeKey = "cloud:" + YYY + key + lkey;
                        prizeKeys.add(prizeKey);
                    }
                } else {
                    // YYY + key concatenates an int and a String, so it compares against period
                    // strings such as "11306".
                    if (!currentPeriod.equals(YYY + key) && !lastPeriod.equals(YYY + key)) {
                        for (String lkey : keyList) {
                            String prizeKey = "cloud:" + YYY + key + lkey;
                            prizeKeys.add(prizeKey);
                        }
                    }
                }
            }

            for (String key : prizeKeys) {
                //use KEY "cloud_prize" preference data to save prize info, value is no data
                PreferenceHelper.putStringPref(context, "cloud_prize", key, "NO DATA");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
    }

    /**
     * 從雲端取得指定期別獎號，各獎別檢查是否取得結果
     * @param period           期別
     */
    public void fetchCloudPrizes(Context context, String period, ResultCallback resultCallback) {
        // Starts four requests without waiting for any of them, so resultCallback may fire up to
        // four times, in whatever order the API responds. It always passes an empty respond
        // string.
        if(context == null) {
            return ;
        }
        String[] keyList = new String[] {"_" + "1000000", "_" + "2000", "_" + "800", "_" + "500"};
        for (String l_key : keyList) {
            String key = period + l_key;
            InvoiceApi.getPrizeCloud(key, (result, respond) -> {
                if (result) {
                    // The saved key "cloud:" + period + suffix matches what buildPrizeKey
                    // produces, so isPrizeCached and getPrizeText can find it.
                    savePrize(context, "cloud:" + key, respond);
                }
                resultCallback.onResult(result, "");
            });
        }
    }

    /**
     * 讀取預存獎號，若無則回應預設值
     * @param key              獎號鍵值
     * @param defaultValue     預設值
     */
    public String readPrize(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        return PreferenceHelper.getStringPref(context, "cloud_prize", key, defaultValue);
    }

    public String getPrizeText(Context context, String period, PrizeListKind prizeListKind) {
        String prizeKey = buildPrizeKey(period, prizeListKind);
        if(prizeKey.equals("")) {
            //prize list kind is undefined
            return "NO DATA";
        }
        return readPrize(context, prizeKey, "NO DATA");
    }

    public boolean hasAllPrizes(Context context, String period) {
        // Stops at the first kind that is not cached.
        return (hasPrize(context, period, PrizeListKind.MEGA)
                && hasPrize(context, period, PrizeListKind.KILO)
                && hasPrize(context, period, PrizeListKind.EIGHT_HUNDRED)
                && hasPrize(context, period, PrizeListKind.HUNDRED));
    }

    /**
     * 確認該期別獎號是否存在預存，無存取則會是無獎號。
     * @param period 期別
     * @param prizeListKind 獎別
     * @return 是否存在預存
     */
    public boolean hasPrize(Context context, String period, PrizeListKind prizeListKind) {
        // A null context is logged to Crashlytics and treated as not cached.
        if(context == null) {
            FirebaseCrashlytics.getInstance().log("CloudPrizeHelper: getApplicationContext == null");
            return false;
        }

        return isPrizeCached(context, period, prizeListKind);
    }

    public boolean isPrizeCached(Context context, String period, PrizeListKind prizeListKind) {
        // A missing key yields "NO DATA". That default, the placeholders written by init and
        // reset, and an empty string all count as not cached.
        String prize = readPrize(context, buildPrizeKey(period, prizeListKind), "NO DATA");
        if(prize == null) {
            return false;
        } else if(prize.isEmpty()) {
            return false;
        } else if(prize.equals("NO DATA")) {
            return false;
        } else {
            return true;
        }
    }

    public boolean savePrize(Context context, String key, String prize) {
        if(context == null) {
            return false;
        }

        // Returns PreferenceHelper's result; this method returns false for a null context.
        return PreferenceHelper.putStringPref(context, "cloud_prize", key, prize);
    }

    //prefix "cloud:" + period + "_" + prize list kind
    public String buildPrizeKey(String period, PrizeListKind prizeListKind) {
        // For example, period "11302" with KILO gives "cloud:11302_2000".
        switch (prizeListKind) {
            case MEGA:
                return "cloud:" + period + "_1000000";
            case KILO:
                return "cloud:" + period + "_2000";
            case EIGHT_HUNDRED:
                return "cloud:" + period + "_800";
            case HUNDRED:
                return "cloud:" + period + "_500";
        }
        return "";
    }

    public interface ResultCallback {
        /**
         * When called from fetchCloudPrizes, result is the API's success flag for one prize kind
         * and respond is always "".
         */
        void onResult(boolean result, String respond);
    }
}
