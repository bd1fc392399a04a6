/*
 * Runs lookups for a short list of period keys inside one AsyncTask. onPreExecute may show a
 * progress dialog; doInBackground drives each PrizeLookupTask synchronously by calling its
 * doInBackground and onPostExecute directly, and its callback stores the numbers. savedCount and
 * drawnPeriod are written on the background thread and read in onPostExecute, which dismisses the
 * dialog, reports to the callback and, on MainActivity, starts a pending prize check.
 */
package app.invoice.core.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.invoice.task.PrizeLookupTask;
import app.prefs.AppHelper;
import app.prefs.AppUtil;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.activity.MainActivity;

/**
 * Downloads the winning numbers of the two periods before the current one, and of the period set
 * through setPeriodKey, and stores each under its period key in the default preferences.
 */
public class PeriodSyncTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = PeriodSyncTask.class.getSimpleName();
    public ProgressDialog progressDialog;
    public Activity activity;
    public boolean showProgress;
    public String periodKey;
    /**
     * Reset at the start of each run and counted per stored lookup.
     */
    public int savedCount;
    /**
     * The latest period with invoices to check whose numbers this sync stored first, or null.
     */
    public String drawnPeriod;
    public SyncCallback callback;

    public interface SyncCallback {
        /**
         * success is false only when the prize host could not be reached or its reply was not
         * JSON. count is the number of periods whose numbers were stored.
         */
        void onSynced(boolean success, int count);
    }

    public PeriodSyncTask(Activity activity, boolean showProgress) {
        this.activity = activity;
        this.showProgress = showProgress;
    }

    public void setPeriodKey(String periodKey) {
        this.periodKey = periodKey;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // No dialog is made when the activity is finishing, so onPostExecute must allow
        // progressDialog to be null.
        if (showProgress && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("請稍後");
            progressDialog.setMessage("正在取得近期開獎號碼．．．");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * PrizeLookupTask does the request and joins the numbers; it is run here on this task's
     * thread. A period that is not drawn yet (statusCode 404) still counts as a reply.
     */
    @Override
    public Boolean doInBackground(Void... voids) {
        List<String> keys = new ArrayList<>();
        // Counts back from the current period: the first key is the one before it, the second is
        // the one before that.
        keys.add(AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod()));
        keys.add(AppUtil.getPreviousPeriodKey(keys.get(0)));
        // A periodKey equal to one of the first two is looked up twice; each store adds to
        // savedCount, so that period is counted twice.
        if (periodKey != null) {
            keys.add(periodKey);
        }

        boolean success = true;
        savedCount = 0;
        for (String key : keys) {
            // A fresh lookup task per key, with its own progress display off because this task
            // shows its own.
            PrizeLookupTask lookupTask = new PrizeLookupTask(activity, false);
            lookupTask.setCallback((found, numbers, winningNumbers, yearMonth) -> {
                if (found) {
                    // Numbers of a period that had none: the automatic prize check is due for it,
                    // when it holds invoices to check.
                    if (drawnPeriod == null && AppHelper.getStringPref(activity, key, "").isEmpty()
                            && !((MyApplication) activity.getApplication()).getClient().findUnassignedByPeriod(key).isEmpty()) {
                        drawnPeriod = key;
                        AppHelper.putBooleanPref(activity, "shouldCheckPrize", true);
                    }
                    AppHelper.putStringPref(activity, key, numbers);
                    savedCount++;
                }
            });
            // Called directly, so the request runs on this task's background thread and its status
            // code comes back synchronously.
            int statusCode = lookupTask.doInBackground(key);
            // A failure on one key makes the whole result false, but the loop still goes on to the
            // remaining keys.
            if (statusCode != 200 && statusCode != 404) {
                success = false;
            }
            // Called by hand on the background thread so that the lookup's own post-processing
            // runs before the next key.
            lookupTask.onPostExecute(statusCode);
        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // The dialog is dismissed only if it was created and the activity is still alive.
        if (progressDialog != null && !AppHelper.isActivityDestroyed(activity) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            // The callback runs on the main thread with the count from doInBackground.
            callback.onSynced(success, savedCount);
        }
        // The pending check runs once, in auto mode, off the UI thread.
        if (activity instanceof MainActivity && AppHelper.getBooleanPref(activity, "shouldCheckPrize", false)) {
            // The flag is cleared before the thread starts, so a second sync finishing soon after
            // does not start another check.
            AppHelper.putBooleanPref(activity, "shouldCheckPrize", false);
            MainActivity mainActivity = (MainActivity) activity;
            new Thread(() -> mainActivity.checkPrizeForPeriod(drawnPeriod, true)).start();
        }
    }
}
