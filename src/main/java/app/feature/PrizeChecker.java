/*
 * Decides whether an invoice number wins by comparing its trailing digits with the winning numbers
 * stored in preferences for each period, and returns a result code as a string. matchAny produces
 * the codes, and rankOf and labelOf turn a code into an index into the amount and label tables.
 * checkPrize combines a local result with one from CloudPrizeHelper when the random number is
 * "0000". The codes are "0" for no win, "1" to "8" for prize tiers and "9" when no winning numbers
 * are stored.
 */
package app.feature;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.prefs.AppHelper;

import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.helper.CloudPrizeHelper;

/*****************
 *
 * 發票自動對獎程式
*/

public class PrizeChecker {

    final static public String prizeLabels[] = { "10000000", "2000000", "200000", "40000",
            "10000", "4000", "1000", "200" };

    /**
     * Indexed by rankOf; index 8 holds 0 and serves for no win, no data and unparseable codes.
     */
    final static public int prizeAmounts[] = { 10000000, 2000000, 200000, 40000, 10000, 4000, 1000, 200, 0,
            0, 0, 0, 2000, 1000000, 500, 800 };

    /*****************
     *
     * 判斷發票獎
     * @param mContext
     * @param item
     * @return
     */
    public static String checkPrize(Context mContext, Item item) {
        String local_result = checkPrizeFromPrefs(mContext, item.getPeriod(), item.getInvoice());
        // Only invoices with random number "0000" also ask the cloud; the higher amount wins, and
        // a tie returns the cloud result.
        if (item.getRandom_num().equals("0000")) {
            String cloud_result = CloudPrizeHelper.getInstance().getPrizeStatus(mContext, item);
            return rankOf(local_result) > rankOf(cloud_result) ? local_result : cloud_result;
        } else {
            return local_result;
        }
    }

    public static String checkPrizeFromPrefs(Context context, String period, String invnum) {
        // Winning numbers are stored under the period string as one space-separated line.
        String winnumber = AppHelper.getStringPref(context, period, "NO DATA");
        if (!winnumber.isEmpty() && !winnumber.equals("NO DATA")) {
            String[] array = winnumber.split(" ");
            return matchAny(array, invnum);
        } else {
            return "9";
        }
    }

    public static String matchPrize(String winnumber, String invnum) {
        String[] array = winnumber.split(" ");
        return matchAny(array, invnum);
    }

    public static String matchAny(String[] array, String invnum) {
        for (int i = 0; i < array.length; i++) {

            // Position in the array decides the tier: entries 0 and 1 pay only on a full 8-digit
            // match, while later entries also pay on 7 down to 3 trailing digits. The first match
            // returns, so order matters. Example: with entries 12345678, 87654321, 11112222, an
            // invoice ending 00012222 falls through to index 2 and matches 5 digits, giving "4".
            if (array[i].length() == 8) {
                if (endsWithDigits(8, invnum, array[i])) {
                    if (i == 0)
                        return "8";
                    else if (i == 1)
                        return "7";
                    else
                        return "1";
                } else if (i > 1) {
                    if (endsWithDigits(7, invnum, array[i]))
                        return "2";
                    else if (endsWithDigits(6, invnum, array[i]))
                        return "3";
                    else if (endsWithDigits(5, invnum, array[i]))
                        return "4";
                    else if (endsWithDigits(4, invnum, array[i]))
                        return "5";
                    else if (endsWithDigits(3, invnum, array[i]))
                        return "6";
                }
            } else if (array[i].length() == 3) {   // six prize value.
                // Three-character entries compare only the invoice's last three characters; invnum
                // needs at least three characters here and eight for the checks above.
                if (invnum.substring(invnum.length() - 3).equalsIgnoreCase(array[i]))
                    return "6";
            }

        }
        return "0";
    }

    public static int rankOf(String win_no) {
        try {
            int val = Integer.parseInt(win_no);

            // 12-15 are used as the index unchanged
            if (val < 12 || val > 15) {
                // Mapping: codes 1..6 go to indexes 2..7, 7 to 1, 8 to 0, and anything else to 8;
                // e.g. "8" gives 10000000, "1" gives 200000, "6" gives 200, "9" gives 0.
                if (val > 0 && val <= 6) {
                    val++;
                } else if (val == 7) {
                    val = 1;
                } else if (val == 8) {
                    val = 0;
                } else {
                    val = 8;
                }
            }
            return prizeAmounts[val];
        } catch (NumberFormatException e) {
        }
        return prizeAmounts[8];
    }

    public static String labelOf(String win_no) {
        try {
            int val = Integer.parseInt(win_no);

            // Same mapping as rankOf for 1..8, but every other value, 0, 9 and 12..15 included,
            // uses index 7.
            if (val > 0 && val <= 6) {
                val += 1;
            } else if (val == 7) {
                val = 1;
            } else if (val == 8) {
                val = 0;
            } else {
                val = 7;
            }

            return prizeLabels[val];
        } catch (NumberFormatException e) {
            // An unparseable code is logged to Crashlytics and gets the last label.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            return prizeLabels[7];
        }
    }

    public static Boolean endsWithDigits(int digits, String inv, String receiptNum) {
        // Case-insensitive comparison of the last digits characters of both strings; a string
        // shorter than digits throws StringIndexOutOfBoundsException.
        return inv.substring(inv.length() - digits).equalsIgnoreCase(receiptNum.substring(receiptNum.length() - digits));
    }
}
