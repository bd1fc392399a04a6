/*
 * Pulls a carrier's e-invoices from the server and runs each new one through a detail-and-upload
 * pipeline. startRequests splits a date window into per-month ranges and posts one list request
 * per range, each on its own thread. Every range's response adds unseen invoices to a shared list
 * and waits on a latch until all ranges have answered. One response thread then feeds the list
 * through fetch threads (verifyItems) and upload threads (drainUploadQueue). Counters guarded by
 * static locks track the work, and onItemProcessed reports through SyncCallback when the processed
 * count reaches the total. startSync must run first, since it sets the context and the store the
 * later stages use.
 */
package money.com.cwinvoice.lib.invoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.DialogUtils;
import app.feature.EinvoiceApi;
import app.feature.PrizeChecker;
import app.invoice2.HttpRequests;
import app.feature.InvoiceApi;
import app.invoice.task.InvoiceDao;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.Analytics;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one sync: the latch, the counters, the collected items and both
 * thread pools.
 */
public class EInvoiceHelper {

    /**
     * Set only by startSync; the pipeline stages use it for analytics, uploads and progress
     * dialogs, and show UI only when it is an Activity.
     */
    public Context context;

    //only one response processes the collected invoices
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Sized in startRequests to the number of date ranges; the handling of each range's response
     * counts it down, and processInvoiceList waits on it before using the collected list.
     */
    public CountDownLatch latch;

    //thread controller
    public Thread[] fetchThreads;
    /**
     * Fetch threads run verifyItems and these run drainUploadQueue; interruptThreads interrupts
     * both pools to wake threads blocked on a queue.
     */
    public Thread[] verifyThreads;
    /**
     * Both stage loops test this flag; it becomes false when processedCount reaches total, or at
     * once when nothing was collected.
     */
    public boolean keepRunning = true;

    //invoice counter
    public static final ReadWriteLock countLock = new ReentrantReadWriteLock();
    /**
     * Size of the collected list once every range has answered; completion is the moment
     * processedCount equals it.
     */
    public int total;
    /**
     * Raised by countPeriod for each counted invoice, whatever its period, and reset to 0 after
     * the early batch summary.
     */
    public int queuedCount;
    /**
     * Sum of points from successful uploads whose reply marks the invoice as not existing, added
     * under pointLock.
     */
    public int totalPoint;
    /**
     * Successful uploads, raised under countLock.
     */
    public int successCount;

    //processed item count
    public static final ReadWriteLock processedLock = new ReentrantReadWriteLock();
    /**
     * Raised under processedLock in onItemProcessed and also shown as the progress bar value.
     */
    public int processedCount;

    //data store
    public InvoiceDao store;
    /**
     * New invoices from all ranges; response threads append under listLock.
     */
    public List<Item> items = new ArrayList<>();
    public final Object listLock = new Object();
    /**
     * With more items than this, items are inserted before their details arrive, so an early
     * summary can be sent and details later update the stored rows.
     */
    public final int batchLimit = 1500;

    //progress dialog
    public ProgressDialog progressDialog;

    //failed request dates
    public String failDates = "";

    //point total lock
    public static final ReadWriteLock pointLock = new ReentrantReadWriteLock();
    //pending request counter
    public int pendingRequests = 0;

    //period invoice count
    public final String[] periods = new String[3];
    /**
     * Counts per period, with index i matching periods[i] (current period and the two before it),
     * filled by countPeriod.
     */
    public int[] periodCounts = new int[3];

    public long startTime;

    //server busy alert
    public boolean busyAlertShown = false;

    /**
     * onSyncComplete may fire once per range response and again on failures; onSyncSummary carries
     * the counts at the end of the pipeline.
     */
    public interface SyncCallback {
        void onSyncComplete(boolean success);
        void onSyncSummary(int total, int successCount, int failCount, int totalPoint,
                           int period0Count, int period1Count, int period2Count);
    }

    public EInvoiceHelper() {
        this.busyAlertShown = false;
    }

    /**
     * Packs the card credentials and start month into params and runs a pull-to-refresh sync; the
     * application's DAO becomes the store the pipeline writes to.
     */
    public void startSync(Context ctx, String cardNo, String cardPass, String monthStart,
                          SyncCallback callback) {
        startTime = System.currentTimeMillis();
        this.context = ctx;

        HashMap<String, String> params = new HashMap<>();
        params.put("cardNo", cardNo);
        params.put("cardPass", cardPass);
        params.put("month_start", monthStart);

        // Must be set before startRequests, because processInvoiceList and drainUploadQueue read
        // store.
        MyApplication app = (MyApplication) ctx.getApplicationContext();
        store = app.getClient();

        startRequests(ctx, params, EInvoiceDataMode.EInvoice_PullToRefresh, callback);
    }

    /**
     * Computes the window's end (today) and start, expands it into month ranges plus previously
     * failed dates, sets the latch and pending count, then starts one request thread per range.
     */
    public final void startRequests(final Context ctx,
                                    final HashMap<String, String> params,
                                    final EInvoiceDataMode mode,
                                    final SyncCallback callback) {
        final String cardNo = params.get("cardNo");
        final String cardPass = params.get("cardPass");

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // countPeriod compares invoice periods against these three keys, so they must be set
        // before any invoice is counted.
        periods[0] = AppUtil.getCurrentPeriod();
        periods[1] = AppUtil.getPreviousPeriodKey(periods[0]);
        periods[2] = AppUtil.getPreviousPeriodKey(periods[1]);
        periodCounts[0] = 0;
        periodCounts[1] = 0;
        periodCounts[2] = 0;

        // Today as yyyy/MM/dd with a 1-based month, e.g. 5 March 2024 gives "2024/03/05"; it is
        // also saved as the card's last update time after each successful range.
        StringBuilder endDate = new StringBuilder();
        endDate.append(year).append("/")
                .append(AppUtil.padTwoDigits(month + 1))
                .append("/").append(AppUtil.padTwoDigits(day));

        // Calendar.MONTH is 0-based. Each mode moves cal back to its own start: one day, three
        // months, six months, or the requested month.
        switch (mode) {
            case EInvoiceVerifyBarcode:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case EInvoiceBarcode:
            case EInvoiceAutoSyn:
                cal.set(Calendar.YEAR, year);
                cal.add(Calendar.MONTH, -3);
                cal.set(Calendar.DAY_OF_MONTH, day);
                break;
            case EInvoiceBarcodeLong:
                cal.set(Calendar.YEAR, year);
                cal.add(Calendar.MONTH, -6);
                cal.set(Calendar.DAY_OF_MONTH, day);
                break;
            // A start month above 8 is taken as last year: in February 2024, "10" gives 2023/10/01
            // and "3" gives 2024/03/01. A missing or non-numeric month_start throws before any
            // request is made.
            case EInvoice_PullToRefresh: {
                int start = Integer.parseInt(params.get("month_start"));
                if (start > 8) {
                    cal.set(Calendar.YEAR, year - 1);
                } else {
                    cal.set(Calendar.YEAR, year);
                }
                cal.set(Calendar.MONTH, start - 1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            }
        }

        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        // A stored last update for this card wins over the date computed above, which is only the
        // fallback when nothing is saved.
        String lastUpdate = loadLastUpdateTime(ctx, cardNo,
                year + "/" + AppUtil.padTwoDigits(month + 1) + "/" + AppUtil.padTwoDigits(day));

        ArrayList<Calendar> dates = buildMonthRange(lastUpdate, endDate.toString());
        // Ranges that failed in earlier runs are appended, so they are requested again.
        dates.addAll(loadFailedDates(ctx));

        // The latch and pendingRequests both start at the number of ranges; pendingRequests
        // reaching zero clears the stored failed dates.
        int snapshotCount = dates.size();
        this.latch = new CountDownLatch(snapshotCount);
        pendingRequests = dates.size();

        try {
            // Only the interactive modes show a dialog; auto-sync and pull-to-refresh run without
            // one.
            if (mode != EInvoiceDataMode.EInvoiceAutoSyn
                    && mode != EInvoiceDataMode.EInvoice_PullToRefresh) {
                progressDialog = new ProgressDialog(ctx);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(ctx.getString(R.string.einvoice_verfiying));
                progressDialog.show();
            }

            // Each range gets its own parameter map and thread, so the requests run concurrently.
            for (int i = 0; i < dates.size(); i++) {
                HashMap<String, String> reqParams = new HashMap<>();
                reqParams.put("version", "0.4");
                reqParams.put("cardType", "3J0002");
                reqParams.put("cardNo", cardNo);
                reqParams.put("expTimeStamp", "2147483647");
                reqParams.put("action", "carrierInvChk");
                // Current time in seconds plus 30.
                reqParams.put("timeStamp", String.valueOf((System.currentTimeMillis() / 1000L) + 30L));
                reqParams.put("onlyWinningInv", "N");
                reqParams.put("uuid", UUID.randomUUID().toString());
                reqParams.put("appID", "EINVOICE_APP_ID_PLACEHOLDER");
                reqParams.put("cardEncrypt", cardPass);

                Calendar c = dates.get(i);
                // The range runs from the 1st of the calendar's month up to its own day, e.g.
                // 2024/02/29 gives 2024/02/01 to 2024/02/29.
                reqParams.put("endDate", formatEndDate(c));
                reqParams.put("startDate", formatStartDate(c));

                // All threads share the same endDate builder and full params; reqParams is this
                // range's own map.
                Runnable task = () -> requestInvoiceList(reqParams, ctx, cardNo,
                        endDate, mode, callback, params);
                new Thread(task).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors while starting are reported only in interactive modes; background modes stay
            // silent.
            if (mode != EInvoiceDataMode.EInvoiceAutoSyn
                    && mode != EInvoiceDataMode.EInvoice_PullToRefresh) {
                showBusyAlert(ctx, true);
                callback.onSyncComplete(false);
                progressDialog.dismiss();
            }
        }
    }

    // Posts the request for one date range and handles its response
    public void requestInvoiceList(HashMap<String, String> params, Context ctx, String cardNo,
                                    StringBuilder endDate, EInvoiceDataMode mode,
                                    final SyncCallback callback, HashMap<String, String> fullParams) {
        final Context finalCtx = ctx;
        final EInvoiceDataMode finalMode = mode;

        // onSuccess receives any HTTP reply with its status code, and onFailure receives calls
        // that did not complete.
        HttpRequests.postAsync(AppHelper.serverUrl + "/api-referral/inv-broker", params,
                new HttpRequests.HttpCallback() {
            @Override
            public void onSuccess(int code, String responseBody) {
                // Only HTTP 200 takes the success path; any other status is treated like
                // onFailure.
                boolean isSuccess = (code == 200);
                if (isSuccess) {
                    // Only successful ranges decrement pendingRequests, so a failed range keeps
                    // the stored failed dates from being cleared.
                    onRequestFinished(finalCtx);

                    // Saves today as this card's last update, so the next run's window starts at
                    // today.
                    saveLastUpdateTime(finalCtx, cardNo, endDate.toString());

                    // The body's own code is checked separately; a non-200 code records the range
                    // for retry and shows the server message.
                    int respCode = handleResponseCode(finalCtx, responseBody,
                            params.get("endDate"), finalMode);
                    boolean ok = (respCode == 200);
                    // Called once per range, so a multi-range sync reports several times.
                    callback.onSyncComplete(ok);

                    // Verify mode only counts the latch down; list processing and its latch
                    // handling happen only in the other four modes.
                    if (finalMode != EInvoiceDataMode.EInvoiceVerifyBarcode) {
                        if (finalMode == EInvoiceDataMode.EInvoiceBarcode
                                || finalMode == EInvoiceDataMode.EInvoiceAutoSyn
                                || finalMode == EInvoiceDataMode.EInvoice_PullToRefresh
                                || finalMode == EInvoiceDataMode.EInvoiceBarcodeLong) {
                            // The silent flag is true for auto-sync and pull-to-refresh, which
                            // also makes processInvoiceList accept a non-200 list code.
                            processInvoiceList(finalCtx, callback, responseBody, fullParams,
                                    finalMode == EInvoiceDataMode.EInvoiceAutoSyn
                                            || finalMode == EInvoiceDataMode.EInvoice_PullToRefresh);
                        }
                        // Returns before the dismissal below, because processInvoiceList takes
                        // care of the dialog in these modes.
                        return;
                    } else {
                        latch.countDown();
                    }
                } else {
                    // Counts down so the ranges waiting in processInvoiceList are not blocked by
                    // this one, and stores the range's end date for retry.
                    latch.countDown();
                    appendFailDate(finalCtx, params.get("endDate"));

                    // Background modes record the failure without any alert or callback.
                    if (finalMode == EInvoiceDataMode.EInvoiceAutoSyn
                            || finalMode == EInvoiceDataMode.EInvoice_PullToRefresh) {
                        return;
                    }

                    showBusyAlert(finalCtx, true);
                    callback.onSyncComplete(false);
                }

                // Reached in verify mode and after an interactive failure, both of which created
                // the dialog in startRequests.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Same handling as a non-200 status: count down, record the date, and alert only
                // in interactive modes.
                latch.countDown();
                appendFailDate(finalCtx, params.get("endDate"));

                if (finalMode == EInvoiceDataMode.EInvoiceAutoSyn
                        || finalMode == EInvoiceDataMode.EInvoice_PullToRefresh) {
                    return;
                }

                showBusyAlert(finalCtx, true);
                callback.onSyncComplete(false);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Reads the top-level "code" of the body. If it is not 200, the method records the range,
     * shows the message on the UI thread and closes the dialog in interactive modes. It returns
     * the code, or -1 when the body is not JSON or lacks "code" or "msg".
     */
    public final int handleResponseCode(Context ctx, String responseBody,
                                        String endDate, EInvoiceDataMode mode) {
        try {
            JSONObject json = new JSONObject(responseBody);
            int code = json.getInt("code");

            if (code != 200) {
                appendFailDate(ctx, endDate);
                final String msg = json.getString("msg");

                // Dialogs need the UI thread, so a non-Activity context gets no error dialog.
                if (ctx instanceof Activity) {
                    ((Activity) ctx).runOnUiThread(() -> handleServerError(code, ctx, msg));
                }

                if (mode != EInvoiceDataMode.EInvoiceAutoSyn
                        && mode != EInvoiceDataMode.EInvoice_PullToRefresh) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            return code;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            return -1;
        }
    }

    /**
     * Code 919 shows the rebind dialog, but only once per helper through busyAlertShown. Any other
     * code shows "code:message", e.g. 500 with "error" gives "500:error".
     */
    private void handleServerError(int errorCode, Context ctx, String msg) {
        if (errorCode != 919) {
            DialogUtils.showMessageDialog(ctx,
                    ctx.getString(R.string.alert_title),
                    String.format("%d:%s", errorCode, msg));
        } else if (!this.busyAlertShown) {
            this.busyAlertShown = true;
            DialogUtils.showRebindDialog(ctx);
        }
    }

    /**
     * Synchronized because several response threads can fail at once. The list is
     * comma-terminated, e.g. "2024/03/31,2024/02/29,", and loadFailedDates reads it back. The
     * field starts empty on each helper, so the first append replaces what earlier runs stored,
     * which startRequests has already loaded.
     */
    public final void appendFailDate(Context ctx, String endDate) {
        synchronized (this) {
            failDates += endDate + ",";
            AppHelper.putStringPref(ctx, "EinvoiceListFailDate", failDates);
        }
    }

    /**
     * Passing alert as false suppresses the dialog. onItemProcessed passes !silent here.
     */
    public final void showBusyAlert(Context ctx, boolean alert) {
        // Without an Activity, or with alert false, nothing is shown.
        if (ctx instanceof Activity && alert) {
            ((Activity) ctx).runOnUiThread(() ->
                    DialogUtils.showMessageDialog(ctx,
                            ctx.getString(R.string.alert_title),
                            ctx.getString(R.string.einvoice_err_busy)));
        }
    }

    /**
     * Shares the instance monitor with appendFailDate and countPeriod; with 4 ranges, the 4th
     * successful response clears the stored failed dates.
     */
    public final synchronized void onRequestFinished(Context ctx) {
        --pendingRequests;
        if (pendingRequests == 0) {
            AppHelper.putStringPref(ctx, "EinvoiceListFailDate", "");
        }
    }

    /**
     * Returns one Calendar per request, newest first: the end date, then month-end dates. Each
     * becomes a request from the 1st of its month up to its own day. For example, 2024/01/15 to
     * 2024/04/10 gives 04/10, 2023/12/31, 01/31, 02/29 and 03/31. If either string fails to
     * parse, the list is empty, and so is the latch.
     */
    public final ArrayList<Calendar> buildMonthRange(String startDateStr, String endDateStr) {
        ArrayList<Calendar> result = new ArrayList<>();
        Date start;
        Date end;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            start = sdf.parse(startDateStr);
            end = sdf.parse(endDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return result;
        }

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(start);
        endCal.setTime(end);

        result.add(endCal);

        // Only the month field is compared, not the year. In this branch the two months before the
        // end month are added, e.g. 2024/04/01 to 2024/04/10 gives 04/10, 03/31 and 02/29.
        if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
            startCal.add(Calendar.MONTH, -1);
            // getActualMaximum gives the month's last day, e.g. 29 for February 2024.
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.add((Calendar) startCal.clone());

            startCal.add(Calendar.MONTH, -1);
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.add((Calendar) startCal.clone());
        } else {
            startCal.add(Calendar.MONTH, -1);
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.add((Calendar) startCal.clone());

            int tries = 0;
            // The loop runs at most 7 times, even if the end month is never reached. It stops at the
            // month before the end one, whose range is already the first (a second would bring its
            // invoices in twice).
            while (startCal.get(Calendar.MONTH) != (endCal.get(Calendar.MONTH) + 11) % 12 && tries <= 6) {
                ++tries;
                startCal.add(Calendar.MONTH, 1);
                startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                result.add((Calendar) startCal.clone());
            }
        }

        return result;
    }

    /**
     * The day is always 01, e.g. 2024/02/29 gives "2024/02/01".
     */
    public final String formatStartDate(Calendar cal) {
        return cal.get(Calendar.YEAR)
                + "/" + AppUtil.padTwoDigits(cal.get(Calendar.MONTH) + 1)
                + "/" + "01";
    }

    /**
     * Zero-padded, e.g. 2024/02/29 gives "2024/02/29".
     */
    public final String formatEndDate(Calendar cal) {
        return cal.get(Calendar.YEAR)
                + "/" + AppUtil.padTwoDigits(cal.get(Calendar.MONTH) + 1)
                + "/" + AppUtil.padTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Runs on each range's response thread. It parses that range's invoices into the shared list,
     * then meets the other ranges at the latch, and the first thread past it builds the queues and
     * starts both thread pools.
     */
    public final void processInvoiceList(Context ctx,
                                         final SyncCallback callback,
                                         String jsonResponse,
                                         HashMap<String, String> params,
                                         boolean silent) {
        try {
            JSONObject resObj = new JSONObject(jsonResponse);
            JSONObject respond = resObj.getJSONObject("respond");
            // Unlike handleResponseCode, this reads the code nested under "respond".
            int code = respond.getInt("code");

            // Silent modes process the list even when the code is not 200.
            if (code == 200 || silent) {
                // Each response resets the counters before it reaches the latch, so the pipeline
                // starts from zero.
                total = 0;
                queuedCount = 0;
                totalPoint = 0;
                successCount = 0;
                processedCount = 0;

                // "details" is a string holding a JSON array, so it is parsed a second time.
                String details = resObj.getJSONObject("respond").getString("details");
                JSONArray invArray = new JSONArray(details);

                for (int i = 0; i < invArray.length(); i++) {
                    Item item = new Item();
                    JSONObject entry = invArray.getJSONObject(i);
                    // The invoice time in epoch milliseconds gives the yyyyMMdd date for the item
                    // and the yyyy/MM/dd invDate the detail fetch uses.
                    long invDateTime = entry.getJSONObject("invDate").getLong("time");

                    Timestamp ts = new Timestamp(invDateTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(ts);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat fsdf = new SimpleDateFormat("yyyy/MM/dd");
                    String dateStr = sdf.format(cal.getTime());

                    item.setInvoice(invArray.getJSONObject(i).getString("invNum"));
                    item.setDate(dateStr);
                    String period = invArray.getJSONObject(i).getString("invPeriod");

                    // Entries whose invPeriod is exactly 8 characters long are skipped entirely.
                    if (period.length() != 8) {
                        item.setPeriod(period);
                        // A stored invoice is read again only when the server marks it donated,
                        // so that the mark below reaches the stored row.
                        if (!store.existsItem(item) || invArray.getJSONObject(i).getString("donateMark").equals("1")) {
                            item.setMoney(invArray.getJSONObject(i).getString("amount"));
                            item.setCreateTime(String.valueOf(System.currentTimeMillis()));
                            item.setSellerBan(invArray.getJSONObject(i).getString("sellerBan"));
                            item.setRandom_num("0000");
                            item.setCreateTime(String.valueOf(System.currentTimeMillis()));
                            // Set from the list data; a successful detail fetch later sets the
                            // type to "9".
                            item.setType(PrizeChecker.checkPrize(ctx, item));
                            item.setCarrierType(invArray.getJSONObject(i).getString("cardType"));
                            item.setCarrierId2(invArray.getJSONObject(i).getString("cardNo"));
                            item.setSellerName(invArray.getJSONObject(i).getString("sellerName"));
                            item.setDonateMark(invArray.getJSONObject(i).getString("donateMark"));
                            item.invDate = fsdf.format(cal.getTime());
                            // The id is the entry's index within this response only, so ids repeat
                            // across ranges.
                            item.setId(i);

                            // New items go into the shared list under the lock, since other range
                            // threads add to it at the same time; a stored, donated item only gets
                            // its mark updated and never enters the pipeline.
                            if (!store.existsItem(item)) {
                                synchronized (this.listLock) {
                                    this.items.add(item);
                                }
                            } else if (item.getDonateMark().equals("1")) {
                                store.updateDonateMark(item);
                            }
                        }
                    }
                }

                // Every date-range response ends up here, and each counts down once and then waits
                // until all ranges have counted down. Only then is the shared item list complete.
                // The verify mode, the failure paths and a refused list count down elsewhere, so
                // the latch never waits on them.
                this.latch.countDown();
                // Blocks this response thread until all ranges have counted down.
                this.latch.await();

                // Only the first thread released from the latch runs the pipeline; the others
                // return here.
                if (this.busy.getAndSet(true)) {
                    return;
                }

                this.total = this.items.size();
                // A queue needs a capacity of at least 1, also when nothing was collected.
                ArrayBlockingQueue<Item> inQueue = new ArrayBlockingQueue<>(Math.max(this.total, 1));
                ArrayBlockingQueue<PendingUpload> outQueue = new ArrayBlockingQueue<>(Math.max(this.total, 1));

                // The queue is filled before any thread starts, and put never blocks because the
                // capacity equals total.
                for (Item item : this.items) {
                    inQueue.put(item);
                    // Above the batch limit, every item is counted into its period and inserted
                    // now, before its details are fetched.
                    if (this.total > this.batchLimit) {
                        this.countPeriod(item);
                        this.store.insertIfAbsent(item);
                    }
                }

                // With 2000 items, the summary goes out now. periodCounts and queuedCount are then
                // reset, so the detail stage counts again through countPeriod.
                if (this.total > this.batchLimit) {
                    callback.onSyncSummary(this.total - this.queuedCount, this.queuedCount,
                            this.successCount, this.totalPoint,
                            this.periodCounts[0], this.periodCounts[1], this.periodCounts[2]);
                    this.periodCounts = new int[3];
                    this.queuedCount = 0;
                }

                // Closes the "verifying" dialog before the progress dialog replaces it.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }

                // Interactive modes get a horizontal progress dialog whose maximum is total.
                if (!silent) {
                    showProgressAndRefresh(this.total);
                }

                // Called only when at least one item was collected.
                if (this.total != 0) {
                    this.store.clearNewFlags();
                }

                // Fetch threads must be started along with the upload threads, because the upload
                // stage only sees items that the fetch stage has put on outQueue.
                startFetchThreads(outQueue, inQueue, params, silent, callback);
                startVerifyThreads(outQueue, silent, callback);

                if (this.total == 0) {
                    // No item will reach onItemProcessed, so the threads are stopped here.
                    this.keepRunning = false;
                    // interruptThreads wakes the threads blocked on take, and with keepRunning
                    // false their loops then exit.
                    interruptThreads();
                    callback.onSyncSummary(0, 0, 0, 0, 0, 0, 0);
                    if (!silent) {
                        dismissProgressOnUi();
                    }
                }

                // Resetting busy lets a later sync on this helper run its pipeline.
                this.busy.set(false);
            } else {
                // Counts down for a list refused in an interactive mode, so the other ranges are
                // not left waiting on this one.
                this.latch.countDown();
                showBusyAlert(ctx, true);

                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            // Counts down so a parse failure does not leave the other ranges waiting on this one.
            this.latch.countDown();

            // Interactive modes report a failure, while silent modes report an all-zero summary
            // instead.
            if (!silent) {
                showBusyAlert(ctx, true);
                callback.onSyncComplete(false);
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            } else {
                callback.onSyncSummary(0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Starts min(total, 100) threads, and none at all when nothing was collected. The queue
     * parameter is the output queue and items is the input queue.
     */
    public final void startFetchThreads(ArrayBlockingQueue<PendingUpload> queue,
                                        ArrayBlockingQueue<Item> items,
                                        final HashMap<String, String> params,
                                        final boolean silent,
                                        final SyncCallback callback) {
        int threadCount = this.total >= 100 ? 100 : this.total;
        this.fetchThreads = new Thread[threadCount];

        for (int i = 0; i < this.fetchThreads.length; i++) {
            this.fetchThreads[i] = new Thread(() -> verifyItems(items, params, queue));
            this.fetchThreads[i].start();
        }
    }

    /**
     * Always 30 upload threads, whatever the item count.
     */
    public final void startVerifyThreads(ArrayBlockingQueue<PendingUpload> queue,
                                         final boolean silent,
                                         final SyncCallback callback) {
        this.verifyThreads = new Thread[30];

        for (int i = 0; i < this.verifyThreads.length; i++) {
            this.verifyThreads[i] = new Thread(() -> drainUploadQueue(queue, callback, silent));
            this.verifyThreads[i].start();
        }
    }

    /**
     * Each pass takes one item, fetches its detail JSON with a blocking call and hands both to the
     * upload stage. An interrupt is logged and the loop returns to its keepRunning check, which is
     * how interruptThreads ends it.
     */
    private void verifyItems(ArrayBlockingQueue<Item> consume,
                             HashMap<String, String> auth,
                             final ArrayBlockingQueue<PendingUpload> queue) {
        while (this.keepRunning) {
            try {
                Item item = consume.take();
                String rawJson = EinvoiceApi.fetchCarrierInvoiceRaw(
                        item, auth.get("cardNo"), auth.get("cardPass"), item.invDate);
                queue.put(new PendingUpload(item, rawJson));
            } catch (InterruptedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        }
    }

    /**
     * Takes one fetched detail at a time, stores and uploads it when its code is 200, and makes
     * sure each item reaches onItemProcessed exactly once, either here or in the upload callback.
     */
    private void drainUploadQueue(ArrayBlockingQueue<PendingUpload> queue,
                                  final SyncCallback callback,
                                  final boolean silent) {
        while (this.keepRunning) {
            PendingUpload upload;
            try {
                // An interrupt while waiting skips to the next loop check, which exits once
                // keepRunning is false.
                upload = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
                continue;
            }

            String rawJson = upload.rawJson;
            Item verifiedInvoice = upload.invoice;

            int code = -1;
            try {
                JSONObject obj = new JSONObject(rawJson);
                code = obj.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }

            // Only a detail response with code 200 is stored and uploaded. Any other code, or an
            // unparsable body (code stays -1), counts as processed right away, a blank body once
            // by the check below.
            if (code == 200) {
                Analytics.logEvent(this.context, "同步手機條碼財政部明細成功");
                verifiedInvoice.setRandom_num("0000");
                verifiedInvoice.setCreateTime(String.valueOf(System.currentTimeMillis()));
                verifiedInvoice.setType("9");
                verifiedInvoice.setJson_string(rawJson);
                // fillRawInvoice builds the raw string only when the item has none, so it must run
                // after the random number is set.
                fillRawInvoice(verifiedInvoice);

                // Above the batch limit the row already exists, so only its raw data is updated;
                // otherwise the row is inserted here.
                if (this.total > this.batchLimit) {
                    this.store.updateRawData(verifiedInvoice);
                } else {
                    this.store.insertIfAbsent(verifiedInvoice);
                }

                // Counts the stored detail into its period and into queuedCount, which
                // onItemProcessed uses to tell success from total failure.
                countPeriod(verifiedInvoice);
                final Item invoice = verifiedInvoice;
                // The upload runs asynchronously, and its callback finishes the item.
                EinvoiceApi.uploadInvoiceRaw(this.context, invoice, (success, body) -> {
                    try {
                        if (success) {
                            String sellerName;
                            // The seller name is chosen in this order: parent nickname, then
                            // parent name, then the plain seller name, whichever is first
                            // non-empty.
                            if (body.getString("sellerParentNickname").isEmpty()) {
                                if (body.getString("sellerParentName").isEmpty()) {
                                    sellerName = body.getString("sellerName");
                                } else {
                                    sellerName = body.getString("sellerParentName");
                                }
                            } else {
                                sellerName = body.getString("sellerParentNickname");
                            }

                            boolean isExist = body.getString("is_exist").equals("1");
                            int pointInt = body.getInt("point");

                            invoice.setSellerName(sellerName);
                            invoice.setPoint(String.valueOf(pointInt));
                            store.updateSellerAndPoint(invoice.getInvoice(), invoice.getPeriod(),
                                    sellerName, String.valueOf(pointInt));

                            // Points are summed only for invoices the reply marks as not existing.
                            if (!isExist) {
                                pointLock.writeLock().lock();
                                totalPoint += pointInt;
                                pointLock.writeLock().unlock();
                            }

                            countLock.writeLock().lock();
                            successCount++;
                            countLock.writeLock().unlock();

                            Analytics.logEvent(context, "同步手機條碼上傳成功");
                        } else {
                            Analytics.logEvent(context, "同步手機條碼上傳失敗");
                        }
                    } catch (Exception e) {
                        Analytics.logEvent(context, "同步手機條碼上傳失敗");
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log(e.toString());
                    }
                    // Runs after every upload, whether it succeeded or not, so completion is
                    // detected when processedCount reaches total.
                    onItemProcessed(callback, silent);
                });
            } else if (!AppHelper.isBlankOrDefault(rawJson)) {
                onItemProcessed(callback, silent);
            }

            if (AppHelper.isBlankOrDefault(rawJson)) {
                onItemProcessed(callback, silent);
            }
        }
    }

    /**
     * Called once per item after its upload finishes or its detail is rejected. It refreshes the
     * progress and raises processedCount under the lock, and each call sees a different count, so
     * only one call matches total. With total 10 and queuedCount 7, the summary receives 3 and 7.
     * If queuedCount is 0, the sync is reported as failed instead.
     */
    public final void onItemProcessed(SyncCallback callback, boolean silent) {
        Analytics.logEvent(this.context, "同步手機條碼財政部明細失敗");
        refreshProgress();

        processedLock.writeLock().lock();
        int counted = ++this.processedCount;
        processedLock.writeLock().unlock();

        if (this.total == counted) {
            this.keepRunning = false;
            interruptThreads();

            if (this.queuedCount != 0) {
                int processed = this.total - this.queuedCount;
                callback.onSyncSummary(processed, this.queuedCount, this.successCount,
                        this.totalPoint,
                        this.periodCounts[0], this.periodCounts[1], this.periodCounts[2]);
            } else {
                callback.onSyncComplete(false);
                showBusyAlert(this.context, !silent);
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Forwards to EinvoiceApi, adapting the callback with a method reference.
     */
    public void queryInvoice(Context ctx, Item invoice, InvoiceApi.JsonCallback callback) {
        EinvoiceApi.queryInvoice(ctx, invoice, callback::onResult);
    }

    /**
     * Builds the raw string only when it is empty. The parts are: invoice number, a 7-digit date,
     * random number, "00000000", the amount as 8 hex digits, "00000000", the seller BAN and 24
     * asterisks. For example, date 20240315 gives "1130315" (2024 − 1911 = 113), and amount
     * "150.6" rounds to 151, which gives "00000097".
     */
    public void fillRawInvoice(Item invoice) {
        if (invoice.getRaw().isEmpty()) {
            // The date must be in yyyyMMdd form; the substrings take the year, month and day from
            // fixed positions.
            String invDate = invoice.getDate();
            int year = Integer.parseInt(invDate.substring(0, 4));
            int month = Integer.parseInt(invDate.substring(4, 6));
            int day = Integer.parseInt(invDate.substring(6, 8));

            StringBuffer raw = new StringBuffer();
            raw.append(invoice.getInvoice())
                    .append(year - 1911 + AppUtil.padTwoDigits(month) + AppUtil.padTwoDigits(day))
                    .append(invoice.getRandom_num());

            String amount = "" + (int) Math.round(Double.parseDouble(invoice.getMoney()));
            amount = StringUtils.leftPad(Integer.toHexString(Integer.parseInt(amount)), 8, "0");

            raw.append("00000000")
                    .append(amount)
                    .append("00000000")
                    .append(invoice.getSellerBan())
                    .append("************************");

            invoice.setRaw(raw.toString());
        }
    }

    /**
     * Must run on the UI thread; showProgressAndRefresh posts it there.
     */
    private void showSyncProgress(int progressMax) {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle("同步處理中");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMax(progressMax);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.show();
    }

    /**
     * Both steps go through runOnUiThread in this order, so the refresh sees the new dialog.
     */
    public final void showProgressAndRefresh(int total) {
        if (this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(() -> showSyncProgress(total));
        }
        refreshProgress();
    }

    public final void refreshProgress() {
        if (this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(() -> updateProgress());
        }
    }

    /**
     * Reads processedCount without the lock; the value is used only for display.
     */
    private void updateProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.setProgress(this.processedCount);
        }
    }

    public final void dismissProgressOnUi() {
        if (this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(() -> scheduleDismissProgress());
        }
    }

    /**
     * A Handler created here uses the UI thread's looper, because runOnUiThread calls this; the
     * dialog is closed 100 ms later.
     */
    private void scheduleDismissProgress() {
        new Handler().postDelayed(() -> dismissProgress(), 100L);
    }

    private void dismissProgress() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Iterates both arrays, so startFetchThreads and startVerifyThreads must have run first;
     * processInvoiceList starts both before any call here.
     */
    public final void interruptThreads() {
        for (Thread t : this.fetchThreads) {
            if (t != null) t.interrupt();
        }
        for (Thread t : this.verifyThreads) {
            if (t != null) t.interrupt();
        }
    }

    /**
     * Uses the same monitor as the synchronized instance methods. An invoice outside the three
     * periods is not counted in periodCounts but still raises queuedCount.
     */
    public final void countPeriod(Item invoice) {
        synchronized (this) {
            if (invoice.getPeriod().equals(periods[0])) {
                ++periodCounts[0];
            } else if (invoice.getPeriod().equals(periods[1])) {
                ++periodCounts[1];
            } else if (invoice.getPeriod().equals(periods[2])) {
                ++periodCounts[2];
            }
            ++queuedCount;
        }
    }

    /**
     * The key is per card, so each card keeps its own window start.
     */
    public final String loadLastUpdateTime(Context ctx, String cardNo, String fallback) {
        return AppHelper.getStringPref(ctx, cardNo + ":LastUpdateTime", fallback);
    }

    public final void saveLastUpdateTime(Context ctx, String cardNo, String value) {
        AppHelper.putStringPref(ctx, cardNo + ":LastUpdateTime", value);
    }

    /**
     * String.split drops the trailing empty string after the final comma, but an empty pref yields
     * one empty string, which fails to parse and is logged and skipped.
     */
    public final List<Calendar> loadFailedDates(Context ctx) {
        List<Calendar> result = new ArrayList<>();
        String pref = AppHelper.getStringPref(ctx, "EinvoiceListFailDate", "");
        String[] dates = pref.split(",");

        for (String ds : dates) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                Date d = sdf.parse(ds);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                result.add(c);
            } catch (ParseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        }

        return result;
    }

    public enum EInvoiceDataMode {
        /**
         * Starts one day back; the list is not processed, and only the latch is counted down.
         */
        EInvoiceVerifyBarcode,
        /**
         * Starts three months back, with a dialog and alerts.
         */
        EInvoiceBarcode,
        /**
         * Starts six months back, with a dialog and alerts.
         */
        EInvoiceBarcodeLong,
        /**
         * Starts three months back and runs silently.
         */
        EInvoiceAutoSyn,
        /**
         * Starts from the requested month and runs silently.
         */
        EInvoice_PullToRefresh
    }

    /**
     * Carries one item and its fetched detail JSON from the fetch stage to the upload stage.
     */
    public class PendingUpload {
        public Item invoice;
        public String rawJson;

        public PendingUpload(Item item, String raw) {
            this.invoice = item;
            this.rawJson = raw;
        }
    }
}
