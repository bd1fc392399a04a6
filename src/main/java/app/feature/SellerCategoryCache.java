/*
 * Keeps a process-wide map from seller id to category code, persisted as a JSON array under the
 * "sellerCategoryList" preference, and fills it from server responses. loadCategories creates the
 * map, so it must run before putCategory, getCategory or saveCategories, which would otherwise hit
 * a null map. syncCategories runs InvoiceApi.getGpsSellers on a new thread and copies each
 * returned "lifestyle" value to both the application client and this cache before saving.
 * fetchCategoryList copies the ban list's values only to the client.
 */
package app.feature;

import android.app.Activity;
import android.content.Context;

import app.invoice.CarrierManager;
import app.prefs.StringCipher;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import money.com.cwinvoice.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerCategoryCache {

    public volatile static SellerCategoryCache instance = null;

    public HashMap<String, Integer> categoryMap;

    /**
     * Double-checked creation on the volatile field, so only the first caller builds the instance;
     * the lock taken is the CarrierManager class object.
     */
    public static SellerCategoryCache getInstance() {
        if (instance == null) {
            synchronized (CarrierManager.class) {
                if (instance == null) {
                    instance = new SellerCategoryCache();
                }
            }
        }
        return instance;
    }

    public void putCategory(String id, int category) {
        categoryMap.put(id, category);
    }

    /**
     * Replaces the map, which drops any unsaved putCategory entries. A missing preference defaults
     * to "[]" and yields an empty map. A malformed element stops the loop but keeps the entries
     * read before it.
     */
    public void loadCategories(Context context) {
        categoryMap = new HashMap<>();
        String jsonStr = AppHelper.getStringPref(context, "sellerCategoryList", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                categoryMap.put(object.getString("id"), object.getInt("category"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each entry as {"id": ..., "category": ...} in the map's iteration order, overwriting
     * the stored list with exactly the current map.
     */
    public void saveCategories(Context context) {
        JSONArray jsonArray = new JSONArray();
        for (String id: categoryMap.keySet()) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id);
                object.put("category", categoryMap.get(id));
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppHelper.putStringPref(context, "sellerCategoryList", jsonArray.toString());
    }

    /**
     * An empty set returns without starting a thread or calling cb.
     */
    public void syncCategories(Set<String> ids, Activity activity, final InvoiceApi.JsonCallback cb) {
        if (ids.size() == 0)
            return;
        Thread t = new Thread(new CategorySyncTask(this, ids, activity, cb));
        t.start();
    }

    private class CategorySyncTask implements Runnable {

        private final SellerCategoryCache cache;
        private final Set ids;
        private final Activity activity;
        private final InvoiceApi.JsonCallback cb;

        CategorySyncTask(SellerCategoryCache cache, Set ids, Activity activity, InvoiceApi.JsonCallback cb) {
            this.cache = cache;
            this.ids = ids;
            this.activity = activity;
            this.cb = cb;
        }

        @Override
        public void run() {
            InvoiceApi.getGpsSellers(ids, new CategorySyncCallback(this));
        }


        private class CategorySyncCallback implements InvoiceApi.JsonCallback {

            private final CategorySyncTask task;

            CategorySyncCallback(CategorySyncTask task) {
                this.task = task;
            }

            /**
             * Only a successful response writes anything; a failed request or a JSON error never
             * calls cb. Example: info {"A":{"lifestyle":3}} sets A to 3 in the client and the
             * cache, saves, then calls cb with true and null.
             */
            @Override
            public void onResult(boolean success, JSONObject response) {
                if (success) {
                    try {
                        JSONObject info = response.getJSONObject("info");
                        Iterator<String> it =  info.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            int category = info.getJSONObject(key).getInt("lifestyle");
                            ((MyApplication) task.activity.getApplication()).getClient().updateSellerCategory(key, category);
                            task.cache.putCategory(key, category);
                        }
                        task.cache.saveCategories(task.activity);

                        if (task.cb != null)
                            task.cb.onResult(true, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * Unknown ids give -1. For example, after loading [{"id":"A","category":3}], getCategory("A")
     * is 3 and getCategory("B") is -1.
     */
    public int getCategory(String id) {
        if (categoryMap.containsKey(id))
            return categoryMap.get(id);
        else
            return -1;
    }

    public Set<String> getSellerIds(Activity activity) {
        ArrayList<String> ids = ((MyApplication) activity.getApplication()).getClient().listSellerBans();
        // The HashSet drops any duplicate ids in the client's list.
        return new HashSet<>(ids);
    }

    /**
     * Calls cb with true even when the request failed or the response could not be parsed, so the
     * callback signals completion rather than success. The cache itself is not updated here.
     */
    public void fetchCategoryList(final Activity activity, final InvoiceApi.JsonCallback cb) {
        InvoiceApi.getUserBanList(activity, new InvoiceApi.JsonCallback() {
            @Override
            public void onResult(boolean success, JSONObject response) {
                if(success) {
                    try {
                        JSONObject banList = response.getJSONObject("list");
                        Iterator<String> it = banList.keys();
                        while(it.hasNext()) {
                            String  key = it.next();
                            int category = banList.getInt(key);
                            ((MyApplication)activity.getApplication()).getClient().updateSellerCategory(key, category);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (cb != null)
                    cb.onResult(true, null);
            }
        });
    }

}
