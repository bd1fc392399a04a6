/*
 * Keeps a comma-separated queue of pending bonus ids in the "achievement_queue" string preference
 * and redeems them with the server. enqueueAchievement appends an id, getQueue splits the string
 * back into a list, and removeFromQueue drops one entry and rewrites the string. processQueue
 * sends each queued id through requestBonus; on success it broadcasts the returned message,
 * removes the id and waits three seconds. The toast helpers expect a message whose first four
 * characters are a duration and whose remainder is the text.
 */
package app.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.invoice2.HttpUtil;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementQueue {

    /**
     * Set and cleared only by processQueue, to stop a second run while one is in progress.
     */
    public static boolean syncing;

    public static void enqueueAchievement(Context context, String msg){
        String currentQueue = AppHelper.getStringPref(context, "achievement_queue", "");
        // An empty queue gets no leading comma. For example, "" plus "a" stores "a", and then
        // adding "b" stores "a,b".
        if(!currentQueue.isEmpty()){
            msg = currentQueue + ","+msg;
        }
        AppHelper.putStringPref(context, "achievement_queue", msg);
    }

    public static void clearQueue(Context context){
        AppHelper.putStringPref(context, "achievement_queue", "");
    }

    public static ArrayList<String> getQueue(Context context){
        String currentQueue = AppHelper.getStringPref(context, "achievement_queue", "");
        // An empty preference splits into a list holding one empty string, which processQueue
        // skips.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(currentQueue.split(",")));
        return items;
    }

    public static void removeFromQueue(Context context, String msg){
        ArrayList<String> items = getQueue(context);
        StringBuilder result = new StringBuilder();
        // remove(Object) drops only the first equal entry. For example, "a,b,a" with "a" removed
        // becomes "b,a".
        items.remove(msg);
        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {
                result.append(",");
            }
            result.append(items.get(i));
        }
        AppHelper.putStringPref(context, "achievement_queue", result.toString());
    }

    public static void showAchievementToast(final Activity activity, String msg) {
        if (activity == null)
            return;
        if (activity.isFinishing())
            return;
        try {
            // The first four characters must be digits. For example, "3000Well done" gives
            // duration 3000 and message "Well done". A shorter or non-numeric prefix throws, and
            // the catch below swallows it, so nothing is shown.
            final int duration = Integer.parseInt(msg.substring(0, 4));
            final String message = msg.substring(4);

            // Posted to the UI thread with the last flag true, whereas showAchievementToastNow
            // calls straight from the current thread with false.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.showMessageOnUi(activity, message, Toast.LENGTH_LONG, duration, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAchievementToastNow(final Activity activity, String msg) {
        if (activity == null)
            return;
        if (activity.isFinishing())
            return;
        try {
            final int duration = Integer.parseInt(msg.substring(0, 4));
            final String message = msg.substring(4);

            AppHelper.showMessageOnUi(activity, message, Toast.LENGTH_LONG, duration, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * postForm returns the response string directly, so the request and the callback both run on
     * the calling thread before this method returns. On a shown Android version of 30, "os" is
     * sent as "Android/30".
     */
    public static void requestBonus(final Context context, String bonusId, String accessToken, final InvoiceApi.JsonCallback cb) {
        try {
            HashMap<String, String> formData = new HashMap<String, String>();
            formData.put("bouns_id", bonusId);
            formData.put("uuid", AppHelper.getDeviceUuid(context));
            formData.put("agent", "CWInvoice/4.92");
            formData.put("os", "Android/" + Build.VERSION.SDK_INT);

            String jsonString = HttpUtil.postForm(AppHelper.serverUrl + "/a/gain-bouns"
                            + "?access_token=" + accessToken + "&agent=cwinvoice/4.92",
                    formData);
            JSONObject json = new JSONObject(jsonString);
            String code = json.getString("statusCode");
            // Status "200" reports success and any other status except "403" reports failure with
            // the JSON. A "403" produces no callback at all, and any exception produces failure
            // with null data.
            if (code.equals("200")) {
                cb.onResult(true, json);
            } else if (!code.equals("403")) {
                cb.onResult(false, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cb.onResult(false, null);
        }
    }

    public static synchronized void processQueue(final Context context, final String accessToken){
        if(syncing)
            return;
        syncing = true;
        ArrayList<String> queueItems = getQueue(context);
        // Walks a snapshot taken at the start. removeFromQueue rewrites the stored string, not
        // this list.
        for(int i=0;i<queueItems.size();i++){
            final String bonusId = queueItems.get(i);
            if(!bonusId.isEmpty()) {
                requestBonus(context, bonusId, accessToken, new InvoiceApi.JsonCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject data) {
                        if (success) {
                            Intent intent = new Intent("money.com.cwinvoice.ACHIEVEMENT");
                            Bundle bundle = new Bundle();
                            bundle.putString("access_token", accessToken);
                            try {
                                // If "bouns" or its "message" is missing, no broadcast is sent,
                                // but the id is still removed below.
                                bundle.putString("msg", data.getJSONObject("bouns").getString("message"));
                                intent.putExtras(bundle);
                                context.sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            removeFromQueue(context, bonusId);
                            // requestBonus is synchronous, so this sleep holds the loop and spaces
                            // successful redemptions three seconds apart.
                            try {
                                //one achievement per 3 seconds
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
        syncing = false;
    }
}
