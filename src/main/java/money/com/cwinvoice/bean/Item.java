/*
 * Holds one invoice record: seller, amount, dates, period, invoice number and carrier fields, plus
 * a JSON text kept in json_string. The constructor gives the string fields a non-null empty value,
 * so getters such as getCreateTime can work without null checks. getDetailList parses json_string
 * on each call into a fresh list of AdInfo line items. Everything else is plain storage with
 * getters and setters, and the class is Serializable.
 */
package money.com.cwinvoice.bean;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.invoice.AdInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Serializable {

    public String invDate = "";
    private String remark = "";
    /**
     * Starts as "0", and point below starts as "-1"; both are strings, so any numeric use needs
     * parsing first.
     */
    private String donateMark = "0";
    private String carrierId2 = "";
    private String carrierType = "";
    private String point = "-1";
    private String sellerName = "";
    private String money = "";
    private String date = "";
    /**
     * period, createTime, type, invoice and random_num have no initializer, so they would be null
     * without the constructor below.
     */
    private String period;
    private String createTime;
    private String type;
    private String invoice;
    private String random_num;
    private String sellerBan = "";
    private long id;
    private String json_string = "";
    private String raw = "";
    private int category;
    private int isNew;

    /**
     * Reassigns remark, json_string and sellerName, which already hold "", and gives the five
     * uninitialised string fields "" so that none of them starts null. Fields it does not touch
     * keep their declared defaults.
     */
    public Item() {
        super();

        // Set default value
        remark = "";
        createTime = "";
        type = "";
        invoice = "";
        random_num = "";
        json_string = "";
        period = "";
        sellerName = "";
    }

    public String getCarrierId2() {
        return carrierId2;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Returns "0" in place of an empty value or any value containing a colon, so "12:30" yields
     * "0" while "12345" is returned unchanged. Passing null to setCreateTime makes this throw
     * NullPointerException.
     */
    public String getCreateTime() {
        if (createTime.isEmpty() || createTime.contains(":")) {
            return "0";
        }
        return createTime;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Reads the "details" array from json_string and builds one AdInfo per element, storing amount
     * in note, description in key, quantity in value and unitPrice in hint. A new list is built on
     * each call, so changing it does not touch this item.
     */
    public ArrayList<AdInfo> getDetailList() {
        ArrayList<AdInfo> list = new ArrayList<>();
        JSONObject json_data;
        // A JSONException from bad JSON, a missing "details" key or a missing field in any element
        // ends the loop and is logged to Crashlytics. Elements parsed before it stay in the
        // returned list, and the default empty json_string yields an empty list.
        try {
            json_data = new JSONObject(this.getJson_string());
            JSONArray mArray = json_data.getJSONArray("details");
            for (int i = 0; i < mArray.length(); i++) {
                AdInfo info = new AdInfo();
                info.note = mArray.getJSONObject(i).getString("amount");
                info.key = mArray.getJSONObject(i).getString("description");
                info.value = mArray.getJSONObject(i).getString("quantity");
                info.hint = mArray.getJSONObject(i).getString("unitPrice");
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        return list;
    }

    public String getDonateMark() {
        return donateMark;
    }

    public long getId() {
        return id;
    }

    public String getInvoice() {
        return invoice;
    }

    public int getIsNew() {
        return isNew;
    }

    public String getJson_string() {
        return json_string;
    }

    public String getMoney() {
        return money;
    }

    public String getPeriod() {
        return period;
    }

    public String getPoint() {
        return point;
    }

    public String getRandom_num() {
        return random_num;
    }

    public String getRaw() {
        return this.raw;
    }

    public String getRemark() {
        return remark;
    }

    public String getSellerBan() {
        return sellerBan;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getType() {
        return type;
    }

    public void setCarrierId2(String carrierId2) {
        this.carrierId2 = carrierId2;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDonateMark(String donateMark) {
        this.donateMark = donateMark;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setJson_string(String json_string) {
        this.json_string = json_string;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setRandom_num(String random_num) {
        this.random_num = random_num;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSellerBan(String sellerBan) {
        this.sellerBan = sellerBan;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Omits seller, carrier, point, period and several other fields, and prints createTime as
     * stored rather than through getCreateTime.
     */
    @Override
    public String toString() {
        return "Item{" +
                "id=" + id +
                ", money='" + money + '\'' +
                ", date='" + date + '\'' +
                ", remark='" + remark + '\'' +
                ", createTime='" + createTime + '\'' +
                ", type='" + type + '\'' +
                ", invoice='" + invoice + '\'' +
                ", random_num='" + random_num + '\'' +
                ", json_string='" + json_string + '\'' +
                ", category=" + category +
                '\'' +
                '}';
    }
}
