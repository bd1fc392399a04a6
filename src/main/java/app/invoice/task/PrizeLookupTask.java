/*
 * Fetches the latest prize numbers for a query code from the app server and hands them to a
 * PrizeCallback as display strings. onPreExecute creates a progress dialog and shows it if
 * requested. doInBackground performs the GET and fills the prize fields. onPostExecute, on the UI
 * thread, dismisses the dialog and assembles the strings from those fields. The fields are the
 * state shared between the background and UI steps, and onPostExecute reads them only for status
 * 200, the case in which doInBackground filled them. setCallback must be called before the task
 * finishes for results to be delivered.
 */
package app.invoice.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.invoice2.HttpUtil;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the latest invoice prize numbers from the remote API.
 */
public class PrizeLookupTask extends AsyncTask<String, Void, Integer> {
    public static final String TAG = PrizeLookupTask.class.getSimpleName();
    public ProgressDialog progressDialog;
    public Context context;
    /**
     * When true, context must be an Activity, because both the show and dismiss steps cast it.
     */
    public Boolean showProgress;

    public String invoiceYearMonth = "";
    public String winningNumbers = "";
    /**
     * The lists are filled in fixed sizes: ten first prizes, six sixth prizes and three special
     * prizes, and onPostExecute indexes them with exactly those counts.
     */
    public List<String> firstPrizeNos = new ArrayList<>();
    public List<String> sixthPrizeNos = new ArrayList<>();
    public List<String> specialPrizeNos = new ArrayList<>();
    public String superPrizeNo;
    public String queryCode;

    public interface PrizeCallback {
        void onResult(boolean success, String numbers, String winningNumbers, String yearMonth);
    }

    public PrizeCallback callback;

    public PrizeLookupTask(Context context, Boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    public Integer doInBackground(String... strings) {
        // The first argument is the query code appended to the prize path.
        queryCode = strings[0];
        try {
            String response = HttpUtil.httpGet(AppHelper.serverUrl + "/a/prize/" + queryCode);
            JSONObject jsonObject = new JSONObject(response);

            // A reply without statusCode counts as 404; any non-200 code is returned as is and
            // leaves the prize fields unfilled.
            int statusCode = jsonObject.optInt("statusCode", 404);
            if (statusCode == 200) {
                superPrizeNo = jsonObject.getString("superPrizeNo");
                invoiceYearMonth = jsonObject.getString("invoYm");

                firstPrizeNos.clear();
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo1"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo2"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo3"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo4"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo5"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo6"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo7"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo8"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo9"));
                firstPrizeNos.add(jsonObject.getString("firstPrizeNo10"));

                sixthPrizeNos.clear();
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo1"));
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo2"));
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo3"));
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo4"));
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo5"));
                sixthPrizeNos.add(jsonObject.getString("sixthPrizeNo6"));

                specialPrizeNos.clear();
                specialPrizeNos.add(jsonObject.getString("spcPrizeNo"));
                specialPrizeNos.add(jsonObject.getString("spcPrizeNo2"));
                specialPrizeNos.add(jsonObject.getString("spcPrizeNo3"));

                return statusCode;
            }
            return statusCode;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        } catch (Exception e) {
            return 3;
        }
    }

    @Override
    public void onPostExecute(Integer statusCode) {
        if (showProgress) {
            // onPreExecute always creates the dialog, so it is non-null here; it is dismissed only
            // while the activity is alive and the dialog is showing.
            if (!AppHelper.isActivityDestroyed((Activity) this.context)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        if (statusCode == 200) {
            winningNumbers = "";
            String numbers = "";
            if (!superPrizeNo.equalsIgnoreCase("")) {
                numbers += superPrizeNo;
            }

            // Groups are joined by single spaces, empty entries are skipped, and a separator is
            // added only before entries after the first, e.g. super "12345678" with specials
            // "11111111", "22222222", "" gives "12345678 11111111 22222222 " before the first
            // prizes.
            numbers = numbers + " ";

            for (int i = 0; i < 3; i++) {
                if (!specialPrizeNos.get(i).equalsIgnoreCase("")) {
                    if (i >= 1) {
                        numbers = numbers + " ";
                    }
                    numbers += specialPrizeNos.get(i);
                }
            }
            numbers = numbers + " ";

            for (int i = 0; i < 10; i++) {
                if (!firstPrizeNos.get(i).equalsIgnoreCase("")) {
                    if (i >= 1) {
                        numbers = numbers + " ";
                    }
                    numbers += firstPrizeNos.get(i);
                    // Only the last three characters of each first prize go into winningNumbers,
                    // e.g. "87654321" adds "321 ", so each entry needs at least three characters.
                    String lastThree = firstPrizeNos.get(i).substring(firstPrizeNos.get(i).length() - 3, firstPrizeNos.get(i).length());
                    winningNumbers += lastThree + " ";
                }
            }
            numbers = numbers + " ";

            for (int i = 0; i < 6; i++) {
                if (!sixthPrizeNos.get(i).equalsIgnoreCase("")) {
                    if (i >= 1) {
                        numbers = numbers + " ";
                    }
                    numbers += sixthPrizeNos.get(i);
                    // Sixth prizes go into winningNumbers whole, each followed by a space.
                    winningNumbers += sixthPrizeNos.get(i) + " ";
                }
            }

            // Without a callback the assembled results are dropped.
            if (callback != null) {
                callback.onResult(true, numbers, winningNumbers, invoiceYearMonth);
            }

            super.onPostExecute(200);
        } else {
            if (callback != null) {
                callback.onResult(false, "", "", "");
            }
        }
    }

    public void setCallback(PrizeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is created even when it will not be shown, so onPostExecute can always query
        // it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("請稍後");
        progressDialog.setMessage("正在取得近期開獎號碼．．．");
        progressDialog.setCancelable(false);
        if (showProgress) {
            if (!((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        }
    }
}
