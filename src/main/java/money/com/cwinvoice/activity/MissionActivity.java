/*
 * Shows the user's missions in two lists: daily missions and lifetime missions. onCreate applies
 * the theme, binds views and creates both lists with their adapters. It then requests the mission
 * list and attaches the click handlers. The response handler parses the JSON arrays and caches the
 * raw text in prefs, falling back to that cache when the request fails. distributeMissions then
 * fills the daily and lifetime lists, and the adapters are refreshed on the UI thread. Tapping a
 * mission that is not fully used returns a result code chosen by its app path and closes the
 * screen.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.ui.listener.OnItemClickListener;
import app.invoice.MissionItem;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.StringCipher;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.adapter.MissionAdapter;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

import org.json.JSONObject;

public class MissionActivity extends AppCompatActivity {

    public RecyclerView lifeList;
    public RecyclerView dailyList;
    public RelativeLayout backButton;
    /**
     * Created in initAdapters and passed to dailyAdapter; later code only clears and appends to
     * it, never reassigns it.
     */
    public ArrayList<MissionItem> dailyMissions;
    public MissionAdapter dailyAdapter;
    public MissionAdapter lifeAdapter;
    public ArrayList<MissionItem> otherMissions;
    public ArrayList<MissionItem> lifeMissions;
    public RelativeLayout toolbar;

    public MissionActivity() {
    }

    /**
     * @param success  : 接口返回状态
     * @param response : api返回内容
     */
    private void onMissionsLoaded(boolean success, JSONObject response) {

        // 清空各分類列表
        if(this.dailyMissions.size() != 0) this.dailyMissions.clear();
        if(this.otherMissions.size() != 0) this.otherMissions.clear();
        // dailyItems stays null if an exception is thrown before it is assigned;
        // distributeMissions then returns without adding anything, so the daily list stays empty
        // after the clear above.
        MissionItem[] dailyItems = null;
        MissionItem[] otherItems = null;
        Gson gson = new Gson();

        // 分解json content
        if (success) {
            // On success, the top-level "bouns" array becomes the daily items and the "bouns"
            // array nested under "Diamond" becomes the other items. Any exception, such as a
            // missing key, is printed, and the arrays not yet assigned stay null.
            try{
                String achievementStr = response.getJSONArray("bouns").toString();
                dailyItems = gson.fromJson(achievementStr, MissionItem[].class);
                // The raw text is stored only after Gson has parsed it, so a later failed request
                // can fall back to the last text that parsed.
                AppHelper.putStringPref(this, "achievement_content", achievementStr);

                String diamondStr = response.getJSONObject("Diamond").getJSONArray("bouns").toString();
                otherItems = gson.fromJson(diamondStr, MissionItem[].class);
                AppHelper.putStringPref(this, "diamond_content", diamondStr);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            // On failure the cached text is used; on a first run with no cache, the default "[]"
            // parses to an empty array rather than null, so no items are added.
            dailyItems = gson.fromJson(AppHelper.getStringPref(this, "achievement_content", "[]"), MissionItem[].class);
            otherItems = gson.fromJson(AppHelper.getStringPref(this, "achievement_content", "[]"), MissionItem[].class);
        }
        // Only the daily-category array is distributed; distributeMissions sorts each of its items
        // into the daily or the lifetime list.
        distributeMissions(dailyItems);
        // The notifications go through runOnUiThread, so the adapters are refreshed on the main
        // thread whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dailyAdapter != null) {
                    dailyAdapter.notifyDataSetChanged();
                }
                if (lifeAdapter != null) {
                    lifeAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Appends to the existing lists without clearing them. Items whose status is "0" are skipped,
     * and matches are collected first and then added with one addAll per list. Example: three
     * items with statuses "1", "0", "2" and periods life, day, day yield one lifetime item and one
     * daily item. Items with neither period flag are dropped.
     */
    public final void distributeMissions(MissionItem[] missionItems) {

        if (missionItems == null) {
            return;
        }

        List<MissionItem> dailyFound = new ArrayList<>();
        List<MissionItem> lifeFound = new ArrayList<>();

        for (int i = 0; i < missionItems.length; i++) {
            MissionItem missionItem = missionItems[i];
            if (!missionItem.getStatus().equals("0")) {
                // Life is checked first, so an item flagged as both life and day goes only to the
                // lifetime list.
                if (missionItem.isLifePeriod()) {
                    lifeFound.add(missionItem);
                } else if (missionItem.isDayPeriod()) {
                    dailyFound.add(missionItem);
                }
            }
        }

        dailyMissions.addAll(dailyFound);
        lifeMissions.addAll(lifeFound);
    }

    /**
     * Encrypts the stored access token with StringCipher.encryptAes under a fixed key before
     * sending it. Both the success and the failure outcome are handed to onMissionsLoaded.
     */
    public final void requestMissions() {
        InvoiceApi.getAchievementList( StringCipher.encryptAes("JW2olhZGmgrQaS3obEQACm4d2sKJ3X", AppHelper.getStringPref(this, "keyCWC_access_token", ""))
                            , (success, response) -> onMissionsLoaded(success, response) );

    }

    /**
     * Resolves the clicked position against the list its adapter shows. A null entry or one whose
     * isAllUsed is true does nothing. Otherwise the app path picks a fixed result code for the
     * caller and the screen finishes; for example, "scan" finishes with 711. A path not listed
     * leaves the screen open with no result set.
     */
    public final void handleMissionClick(ArrayList<MissionItem> list, int i) {

        if (list.get(i) == null) return;

        if (!list.get(i).isAllUsed()) {

            switch (list.get(i).getAppPath()) {

                case "market":
                    setResult(717);
                    finish();
                    break;

                case "membercard":
                    setResult(282);
                    finish();
                    break;

                case "ad":
                    setResult(546);
                    finish();
                    break;

                case "setting_avatar":
                    setResult(560);
                    finish();
                    break;

                case "setting_name":
                    setResult(937);
                    finish();
                    break;

                case "setting_getprize":
                    setResult(380);
                    finish();
                    break;

                case "manual":
                    setResult(715);
                    finish();
                    break;

                case "write":
                    setResult(713);
                    finish();
                    break;

                case "scan":
                    setResult(711);
                    finish();
                    break;

                case "barcode":
                    setResult(712);
                    finish();
                    break;

                case "invoice":
                    setResult(714);
                    finish();
                    break;

                case "setting":
                    setResult(716);
                    finish();
                    break;

                case "game":
                    setResult(718);
                    finish();
                    break;

                case "map":
                    setResult(296);
                    finish();
                    break;
            }
        }
    }

    /**
     *  每日任務列表、特殊任務列表。
     */

    public final void initAdapters() {
        // Must run after bindViews, which supplies the RecyclerViews, and before requestMissions
        // and bindListeners, which use these lists and adapters.
        this.dailyMissions = new ArrayList<>();
        this.otherMissions = new ArrayList<>();
        this.lifeMissions = new ArrayList<>();
        this.dailyAdapter = new MissionAdapter(this.dailyMissions, this, MissionAdapter.MISSION_TYPE.DAILY);
        this.lifeAdapter = new MissionAdapter(this.lifeMissions, this, MissionAdapter.MISSION_TYPE.LIFE);
        this.dailyList.setLayoutManager(new CustomLinearLayoutManager(this));
        this.lifeList.setLayoutManager(new CustomLinearLayoutManager(this));
        // Neither list takes part in nested scrolling with its parent.
        this.dailyList.setNestedScrollingEnabled(false);
        this.lifeList.setNestedScrollingEnabled(false);
        this.dailyList.setAdapter(this.dailyAdapter);
        this.lifeList.setAdapter(this.lifeAdapter);
    }

    public final void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each adapter's handler passes its own list, so a clicked position is looked up in the
        // list that adapter displays.
        this.lifeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                handleMissionClick(lifeMissions, i);
            }
        });

        this.dailyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                handleMissionClick(dailyMissions, i);
            }
        });
    }

    public final void bindViews() {

        this.backButton = (RelativeLayout) findViewById(R.id.rl_back);
        this.dailyList  = (RecyclerView) findViewById(R.id.rv_daily);
        this.lifeList   = (RecyclerView) findViewById(R.id.rv_life);
        this.toolbar    = (RelativeLayout) findViewById(R.id.toolbar);
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme style is applied before setContentView so that the inflated layout uses its
        // attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_mission);
        bindViews();
        initAdapters();
        requestMissions();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not just on creation, so returning to this screen counts as
        // another view.
        Analytics.logScreenView(this, "成就系統頁面");
    }
}
