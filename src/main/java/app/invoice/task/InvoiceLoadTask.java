/*
 * Downloads the carrier invoices for a date range, stores the new ones and counts those that match
 * invoices already saved locally. doInBackground first works out the range, from the first day of
 * an odd-numbered month two periods back up to today. It then loads the unclaimed stored invoices
 * in that range and calls the API. The callback parses each invoice, decides between insert and
 * update through the DAO, and compares it with the stored list. onPostExecute reports the success
 * flag and the duplicate count.
 */
package app.invoice.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.EinvoiceApi;
import app.prefs.AppUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.bean.Item;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 從雲端載入載具發票，存入新發票，並統計與已存發票重複的件數
 */
public class InvoiceLoadTask extends AsyncTask<String, Void, Boolean> {
    public static String TAG = InvoiceLoadTask.class.getSimpleName();
    public InvoiceDao invoiceDao;
    public Context context;
    public LoadListener listener;
    public List<Item> storedItems;
    public List<Item> newItems;
    public int duplicateCount;
    public Boolean loadSuccess = true;

        public InvoiceLoadTask(Context context) {
            this.context = context;
            MyApplication myApplication = (MyApplication) this.context.getApplicationContext();
            this.invoiceDao = myApplication.getClient();
            storedItems = new ArrayList<Item>();
            newItems = new ArrayList<Item>();
    }

    @Override
    public Boolean doInBackground(String... params) {

        // The request below blocks, so parseResponse has run by the time this returns. It sets
        // loadSuccess to false on a non-200 reply or an error, and onPostExecute passes it on.

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 below; a month index of 2 prints as "03".
        Integer curYear = calendar.get(Calendar.YEAR);
        Integer curMonth = calendar.get(Calendar.MONTH);
        Integer curDay = calendar.get(Calendar.DATE);
        StringBuilder sb = new StringBuilder();
        sb.append(curYear).append("/").append(AppUtil.padTwoDigits(curMonth + 1)).append("/").append(AppUtil.padTwoDigits(curDay));

        // endAt is today as yyyyMMdd for the DAO query, while sb holds the same date as yyyy/MM/dd
        // for the API call.
        String endAt;
        endAt = "" +
                curYear +
                AppUtil.padTwoDigits(curMonth + 1) +
                AppUtil.padTwoDigits(curDay);

        String minMonth = AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod());
        minMonth = AppUtil.getPreviousPeriodKey(minMonth);
        // Characters 3 and 4 of the period key are read as a two-digit month.
        String month_carrier = minMonth.substring(3, 5);
        int min_month = Integer.parseInt(month_carrier);
        // 偶數月往前取單數月，作為期別起始月
        int qryMonth = min_month % 2 == 0 ? min_month - 1 : min_month;
        // A start month above 8 is taken to lie in the previous calendar year: qryMonth 11 gives
        // qryYear = curYear - 1, while qryMonth 3 keeps curYear.
        int range = qryMonth > 8 ? 1 : 0;
        Integer qryYear = curYear - range;
        calendar.set(Calendar.YEAR, qryYear);
        calendar.set(Calendar.MONTH, qryMonth - 1);
        calendar.set(Calendar.DATE, 1);
        Integer startYear = calendar.get(Calendar.YEAR);
        Integer startMonth = calendar.get(Calendar.MONTH);
        Integer startDay = calendar.get(Calendar.DATE);
        String startAt;
        startAt = "" +
                startYear.toString() +
                AppUtil.padTwoDigits(startMonth + 1) +
                AppUtil.padTwoDigits(startDay) + "";

        // Filled before the request so processDuplicate can compare every downloaded invoice
        // against it.
        storedItems.addAll(invoiceDao.listUnclaimedBetween(startAt, endAt));

        // handleResponse passes only the response text on, so success or failure is judged from
        // the reply's own code field.
        EinvoiceApi.checkCarrierInvoices(this.context, "" + startYear + "/" + AppUtil.padTwoDigits(startMonth + 1) + "/" + AppUtil.padTwoDigits(startDay), sb.toString(), (success, response) -> {
            handleResponse(success, response);
        });
        return loadSuccess;
    }

    private void handleResponse(boolean success, String response) {
        parseResponse(response);
    }

    /**
     * Builds an Item from one invoice object. The invDate time, in epoch milliseconds, gives both
     * date formats and the create time. Missing text fields fall back to defaults, and the random
     * number and point are fixed at "0000" and "-1". Any exception is logged to Crashlytics and a
     * blank Item is returned instead.
     */
    public Item
    parseInvoice(JSONObject responseObject) {
        try {
            Item item = new Item();
            item.setRandom_num("0000");
            item.setPoint("-1");
            JSONObject invoices = responseObject.getJSONObject("invDate");
            Long invTime = invoices.optLong("time", 0);
            Timestamp t = new Timestamp(invTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(t);
            SimpleDateFormat resultdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat tempdf = new SimpleDateFormat("yyyy/MM/dd");
            item.setDate(resultdf.format(cal.getTime()));
            item.setCreateTime(String.valueOf(t));
            item.setInvoice(responseObject.optString("invNum", ""));

            item.setCarrierType(responseObject.optString("cardType", ""));
            item.setCarrierId2(responseObject.optString("cardNo", ""));
            item.setSellerName(responseObject.optString("sellerName", ""));
            item.setMoney(responseObject.optString("amount", "0"));
            String period = responseObject.optString("invPeriod", "");
            // An 8-character invPeriod is replaced by a period derived from the invoice time; any
            // other length is kept as sent.
            item.setPeriod(period.length() == 8 ? AppUtil.periodFromTime(String.valueOf(invoices.optLong("time", 0))) : period);
            // Stored as the text of an int, "0" when absent; processDuplicate treats "1" as
            // donated.
            item.setDonateMark(String.valueOf(responseObject.optInt("donateMark", 0)));
            item.setSellerBan(responseObject.optString("sellerBan", ""));
            item.invDate = tempdf.format(cal.getTime());
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            String errorText = "" + e.toString();
            FirebaseCrashlytics.getInstance().log(errorText);
            return new Item();
        }
    }

    /**
     * Parses the reply and, on code 200, runs saveItem then processDuplicate for each invoice,
     * then inserts all queued new items in one batch. An exception partway through skips the batch
     * insert, while updates already made stay. Any non-200 code or exception sets loadSuccess to
     * false.
     */
    public final void
    parseResponse(String response) {
        int code = 0;
        JSONObject responseObject;
        JSONArray details;
        try {
            responseObject = new JSONObject(response);
            code = responseObject.getInt("code");

            if (code != 200) {
                // something went wrong
                loadSuccess = false;
            } else {
                // successfully retrieved data
                Item item = null;
                String returned_data = responseObject.getString("details");         // 得到傳入的陣列
                details = new JSONArray(returned_data);                    // 這裡只是JSON再parse一次
                for (int i = 0; i < details.length(); i++) {
                    JSONObject itemObject = details.getJSONObject(i);
                    item = parseInvoice(itemObject);                // 解析發票
                    // An invoice that failed to parse comes back blank and is skipped.
                    if (item.getInvoice() == null) continue;
                    // The id is the invoice's index in the details array.
                    item.setId(i);
                    saveItem(item);
                    processDuplicate(item);
                }
                invoiceDao.insertAll(newItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
            String errorText = "" + e.toString();
            FirebaseCrashlytics.getInstance().log(errorText);
            loadSuccess = false;
        }
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the item as new only when neither existsItem nor the lookup by invoice number and
     * period finds it. Otherwise the point is updated only if it is above 0. Items from
     * parseInvoice carry "-1", so they get no point update here.
     */
    public void saveItem(Item item){
        Boolean existence = this.invoiceDao.existsItem(item);
        String period = AppUtil.formatPeriod(item.getPeriod());
        Boolean existingInvoice = this.invoiceDao.existsByKey(item.getInvoice(), period);     // 先備妥
        if(!existence && !existingInvoice){     // 不存在
            this.newItems.add(item);
        }else{
            int point = Integer.parseInt(item.getPoint());
            if(point>0){
                // record already exists
                this.invoiceDao.updatePoint(item);
            }
        }

    }


    /**
     * A donated invoice updates its donate mark whether it is new or existing. Each stored invoice
     * with the same number and period updates the carrier and adds one to the count, so two stored
     * copies of one invoice count twice.
     */
    public void processDuplicate(Item item){
        if(item.getDonateMark()!=null && item.getDonateMark().equals("1")){            // 捐贈
            this.invoiceDao.updateDonateMark(item);
        }

        for(int i=0;i<this.storedItems.size();i++){
            Item temp_item = this.storedItems.get(i);
            // 與已存發票比對，號碼與期別相同則更新載具並計數
            if(item.getInvoice().equals(temp_item.getInvoice()) && item.getPeriod().equals(temp_item.getPeriod())){
                this.invoiceDao.updateCarrier(item);
                this.duplicateCount++;
            }
        }
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Reset on the UI thread before doInBackground starts, so each run counts from zero.
        this.duplicateCount=0;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (listener != null && context != null && !((Activity) context).isFinishing()) {
            listener.onLoaded(result,this.duplicateCount);
        }
        super.onPostExecute(result);
    }

    // 回呼 , listener
    public interface LoadListener {
        /**
         * duplicateCount is 0 on a non-200 reply.
         */
        void onLoaded(boolean result,int duplicateCount);
    }
}
