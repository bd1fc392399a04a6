/*
 * Wraps every backend call in one of three static transports: post sends a form, get sends a plain
 * GET, and uploadItemPic sends a form or multipart body. Each starts a fresh thread, runs the
 * blocking HttpUtil call there and hands the body to deliver, which parses it and posts the
 * callback to the main looper. The endpoint methods only build the form fields, most adding a
 * token from UserSession or from the caller. Calls share no state, so replies from separate calls
 * may arrive in any order. loadImage skips deliver and decodes the body straight into an
 * ImageView.
 */
package app.feature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import app.invoice2.HttpUtil;
import app.prefs.AppHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the app's own backend. Every URL is AppHelper.serverUrl plus a path. Requests run on
 * a new thread and the reply reaches the callback on the main thread. A reply counts as success
 * only when it is JSON with statusCode "200"; any other statusCode gives false with the reply, and
 * a failed request or a body that is not JSON gives false with null.
 */
public class InvoiceApi {

    /**
     * Always run on the main thread by deliver. response is null whenever the body did not parse,
     * and can be non-null while success is false, so check it on its own.
     */
    public interface JsonCallback {
        void onResult(boolean success, JSONObject response);
    }

    /**
     * Used where a single text field of the reply is wanted; response is "" rather than null when
     * that field cannot be read.
     */
    public interface StringCallback {
        void onResult(boolean success, String response);
    }

    /**
     * Posts to the same gain-bouns endpoint as AchievementQueue.requestBonus. On success cb gets
     * bouns.message, the four-digit duration followed by the text that
     * AchievementQueue.showAchievementToastNow expects. kind is 0 for daily_achieves_* tasks and 1
     * for super_achieve_* tasks.
     */
    public static void claimBonus(Context context, String bonusId, boolean notify, String accessToken, String task, int kind, final StringCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("bouns_id", bonusId);
        // The flag goes as text: true sends "1", false sends "0".
        formData.put("notify", notify ? "1" : "0");
        formData.put("task", task);
        formData.put("kind", String.valueOf(kind));
        formData.put("uuid", AppHelper.getDeviceUuid(context));
        formData.put("agent", "CWInvoice/4.92");
        formData.put("os", "Android/" + Build.VERSION.SDK_INT);
        // The token and agent ride in the query string; all other fields go in the form body.
        post("/a/gain-bouns?access_token=" + accessToken + "&agent=cwinvoice/4.92", formData, (success, json) -> {
            // The server was not reached: AchievementQueue.processQueue claims the bonus later.
            if (json == null) {
                AchievementQueue.enqueueAchievement(context, bonusId);
            }
            // A non-200 reply that still carries a bouns object passes its message along with
            // success false.
            JSONObject bonus = json == null ? null : json.optJSONObject("bouns");
            cb.onResult(success, bonus == null ? "" : bonus.optString("message"));
        });
    }

    /**
     * The signed-in user's counters: point, diamond and ticket.
     */
    public static void getUserData(Context context, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        // The token is read from UserSession when the call is made, not when the reply arrives.
        formData.put("access_token", UserSession.getAccessToken(context));
        post("/api/user/data", formData, cb);
    }

    /**
     * "config" holds the InvoiceConfig fields under their snake_case names; "version_code" and
     * "min_version_code" are the newest and the oldest still usable app versions.
     */
    public static void getConfig(JsonCallback cb) {
        get("/api/config", cb);
    }

    /**
     * "news" is an array of RssItem objects, newest first.
     */
    public static void getNews(JsonCallback cb) {
        get("/api/news", cb);
    }

    /**
     * "links" is an array of the settings tab's link rows, in SettingLink's fields.
     */
    public static void getSettingLinks(JsonCallback cb) {
        get("/api/setting-links", cb);
    }

    public static void getEventList(String accessToken, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", accessToken);
        post("/api/events", formData, cb);
    }

    public static void getAchievementList(String accessToken, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", accessToken);
        post("/api/achievements", formData, cb);
    }

    public static void getLimitationMission(Context context, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", UserSession.getAccessToken(context));
        post("/api/limitation-missions", formData, cb);
    }

    public static void getReferrerInfo(String accessToken, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", accessToken);
        post("/api/referrer", formData, cb);
    }

    public static void submitReferrerCode(Context context, String accessToken, String code, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", accessToken);
        formData.put("code", code);
        post("/api/referrer/submit", formData, cb);
    }

    /**
     * The seller ids go as one comma-separated "bans" field.
     */
    public static void getGpsSellers(Set<String> ids, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        // For example, ids {"12345678","87654321"} become "12345678,87654321" in the Set's
        // iteration order; an empty set sends "".
        formData.put("bans", TextUtils.join(",", ids));
        post("/api/gps-sellers", formData, cb);
    }

    public static void getUserBanList(Context context, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", UserSession.getAccessToken(context));
        post("/api/user-ban-list", formData, cb);
    }

    /**
     * key is the period and the prize kind, for example "11304_2000". On success cb gets the
     * reply's "prize" text.
     */
    public static void getPrizeCloud(String key, final StringCallback cb) {
        get("/api/prize-cloud/" + key, (success, json) -> cb.onResult(success, json == null ? "" : json.optString("prize")));
    }

    /**
     * args are posted exactly as given; no token or uuid is added here.
     */
    public static void loginEinv(Context context, HashMap<String, String> args, JsonCallback cb) {
        post("/api/einv/login", args, cb);
    }

    public static void registerEinvOne(Context context, HashMap<String, String> args, JsonCallback cb) {
        post("/api/einv/register", args, cb);
    }

    public static void getEinvoiceStatus(JsonCallback cb) {
        get("/api/einv/status", cb);
    }

    /**
     * The captcha URL carries this device's uuid, the same value claimBonus sends.
     */
    public static void loadLoginImage(Context context, ImageView imageView) {
        loadImage(context, imageView, "/api/einv/captcha/login");
    }

    public static void loadRegisterImage(Context context, ImageView imageView) {
        loadImage(context, imageView, "/api/einv/captcha/register");
    }

    /**
     * The card is aggregated to the user's phone barcode carrier.
     */
    public static void bindCarrierCard(Context context, String cardNo, String cardType, String nickname, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        // The carrier barcode and its verify code are read from UserSession at call time,
        // alongside the card fields.
        formData.put("barcode", UserSession.getBarcode(context));
        formData.put("verifyCode", UserSession.getVerifyCode(context));
        formData.put("card_no", cardNo);
        formData.put("card_type", cardType);
        formData.put("nickname", nickname);
        post("/api/carrier/bind-card", formData, cb);
    }

    /**
     * A plain GET with no token, so the bank list is the same for every user.
     */
    public static void getBankList(Context context, JsonCallback cb) {
        get("/api/carrier/banks", cb);
    }

    public static void bindCreditCard(Context context, String cardNo, String idNo, String birthday, String cardName, String bankNo, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("barcode", UserSession.getBarcode(context));
        formData.put("verifyCode", UserSession.getVerifyCode(context));
        formData.put("card_no", cardNo);
        formData.put("id_no", idNo);
        formData.put("birthday", birthday);
        formData.put("card_name", cardName);
        formData.put("bank_no", bankNo);
        post("/api/carrier/bind-credit-card", formData, cb);
    }

    public static void getCbecEmail(HashMap<String, String> params, JsonCallback cb) {
        post("/api/carrier/cbec-email", params, cb);
    }

    public static void bindCbec(Context context, HashMap<String, String> params, JsonCallback cb) {
        post("/api/carrier/bind-cbec", params, cb);
    }

    public static void getAllCard(JsonCallback cb) {
        get("/api/member-cards", cb);
    }

    public static void getMostPeopleBuy(String spotId, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("spot_id", spotId);
        post("/api/most-people-buy", formData, cb);
    }

    public static void setUserProfile(Context context, int avatar, String name, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", UserSession.getAccessToken(context));
        formData.put("avatar", String.valueOf(avatar));
        formData.put("name", name);
        post("/api/user/profile", formData, cb);
    }

    public static void updateCategory(Context context, int originalCategory, int category, String invoice, String sellerBan, JsonCallback cb) {
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("access_token", UserSession.getAccessToken(context));
        formData.put("original_category", String.valueOf(originalCategory));
        formData.put("category", String.valueOf(category));
        formData.put("invoice", invoice);
        formData.put("seller_ban", sellerBan);
        post("/api/invoice/category", formData, cb);
    }

    /**
     * With withImage the fields and the file go as multipart (file part "pic1"), otherwise the
     * fields alone go as a form.
     */
    public static void uploadItemPic(Context context, final boolean withImage, final HashMap<String, String> params, final File imageFile, final JsonCallback cb) {
        // Writes the token into the caller's own map, so params holds access_token after this
        // returns.
        params.put("access_token", UserSession.getAccessToken(context));
        // The full URL is built here because this method calls HttpUtil directly instead of going
        // through post.
        final String url = AppHelper.serverUrl + "/api/item-runner/upload";
        new Thread(() -> deliver(withImage ? HttpUtil.postMultipart(url, params, imageFile) : HttpUtil.postForm(url, params), cb)).start();
    }

    static void post(final String path, final HashMap<String, String> params, final JsonCallback cb) {
        // A new thread per call; the network wait never touches the main thread, and only
        // deliver's posted callback returns to it.
        new Thread(() -> deliver(HttpUtil.postForm(AppHelper.serverUrl + path, params), cb)).start();
    }

    static void get(final String path, final JsonCallback cb) {
        new Thread(() -> deliver(HttpUtil.httpGet(AppHelper.serverUrl + path), cb)).start();
    }

    /**
     * Runs on the worker thread that made the request, so parsing also stays off the main thread.
     */
    static void deliver(String body, final JsonCallback cb) {
        JSONObject json = null;
        try {
            // A body that is not JSON throws here, leaving json null so the callback gets false
            // and null.
            json = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject result = json;
        // optString turns a numeric 200 into "200" as well, so both a string and a number status
        // match.
        final boolean success = json != null && json.optString("statusCode").equals("200");
        // The callback is posted to the main looper, so it may touch views; deliver itself returns
        // at once.
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(success, result));
    }

    /**
     * The captcha is tied to the device uuid, which login and register send with the typed text.
     * A failed load leaves the image as it is.
     */
    private static void loadImage(Context context, final ImageView imageView, String path) {
        // The uuid query parameter ties this captcha to the device that will later send the typed
        // text.
        final String url = AppHelper.serverUrl + path + "?uuid=" + AppHelper.getDeviceUuid(context);
        new Thread(() -> {
            try {
                // HttpUtil.createClient is used directly because the body is an image, not JSON,
                // and must not go through deliver.
                Response response = HttpUtil.createClient().newCall(new Request.Builder().url(url).build()).execute();
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // The decoded bitmap is handed to the ImageView on the main thread, since views
                // may only change there.
                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                // Any network or decode exception is only logged; no callback tells the caller the
                // load failed.
                e.printStackTrace();
            }
        }).start();
    }
}
