/*
 * Shows the user's mission list in two sections, daily missions and lifetime missions, each in its
 * own RecyclerView. onCreateView binds the views, builds the two adapters over lists the fragment
 * keeps, wires their click listeners and then requests the list over the network with an encrypted
 * access token. The response, or the last cached copy when the request fails, is parsed with Gson
 * and split into the two lists, and the adapters are refreshed on the UI thread. Tapping a mission
 * sets a result code on the host activity and finishes it, so the caller opens the matching
 * screen.
 */
package analysis.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.ui.base.BaseFragment;
import app.feature.InvoiceApi;
import app.ui.listener.OnItemClickListener;
import app.prefs.StringCipher;
import app.prefs.AppHelper;
import app.invoice.MissionItem;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.adapter.MissionAdapter;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

import org.json.JSONObject;

public class AchievementFragment extends BaseFragment {
    public static final String TAG = AchievementFragment.class.getSimpleName();
    public ConstraintLayout bgLayout;
    public NestedScrollView detailScroll;
    public LinearLayout detailLayout;
    public ConstraintLayout dailyLayout;
    public TextView dailyTitle;
    public TextView dailyHint;
    public RecyclerView dailyRecycler;
    public ConstraintLayout lifeLayout;
    public TextView lifeTitle;
    public TextView lifeHint;
    public RecyclerView lifeRecycler;
    public View divider;
    /**
     * The adapters hold these exact list instances, so they are filled in place and never
     * reassigned after initMissionLists.
     */
    public ArrayList<MissionItem> dailyMissions;
    public ArrayList<MissionItem> lifeMissions;
    public MissionAdapter dailyAdapter;
    public MissionAdapter lifeAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void markVisible() {
        super.markVisible();

    }

    @Override
    public void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_achievement_list, container, false);
        bindViews(view);
        // The order matters: setMissionClickListeners uses the adapters created here, and
        // requestMissions fills the lists those adapters hold.
        initMissionLists();
        setMissionClickListeners();


        // Runs on every view creation, so the lists are reloaded each time the view is rebuilt.
        requestMissions();

        return view;
    }

    public final void bindViews(View view) {
        bgLayout = (ConstraintLayout) view.findViewById(R.id.cl_bg);
        detailScroll = (NestedScrollView) view.findViewById(R.id.nsv_detail);

        detailLayout = (LinearLayout) view.findViewById(R.id.ll_detail);
        dailyLayout = (ConstraintLayout) view.findViewById(R.id.cl_daily);
        dailyTitle = (TextView) view.findViewById(R.id.tv_daily);
        dailyHint = (TextView) view.findViewById(R.id.tv_daily_hint);
        dailyRecycler = (RecyclerView) view.findViewById(R.id.rv_daily);
        divider = view.findViewById(R.id.v_div);

        lifeLayout = (ConstraintLayout) view.findViewById(R.id.cl_life);
        lifeTitle = (TextView) view.findViewById(R.id.tv_life);
        lifeHint = (TextView) view.findViewById(R.id.tv_life_hint);
        lifeRecycler = (RecyclerView) view.findViewById(R.id.rv_life);
    }


    public final void initMissionLists() {
        // Needs hostActivity, which both adapters and layout managers use as their context.
        if(hostActivity == null) return;
        dailyMissions = new ArrayList<MissionItem>();
        lifeMissions = new ArrayList<MissionItem>();
        dailyAdapter = new MissionAdapter(dailyMissions, hostActivity, MissionAdapter.MISSION_TYPE.DAILY);
        lifeAdapter = new MissionAdapter(lifeMissions, hostActivity, MissionAdapter.MISSION_TYPE.LIFE);

        CustomLinearLayoutManager customLinearLayoutManagerDaily = new CustomLinearLayoutManager(hostActivity);
        CustomLinearLayoutManager customLinearLayoutManagerLife = new CustomLinearLayoutManager(hostActivity);

        dailyRecycler.setLayoutManager(customLinearLayoutManagerDaily);
        lifeRecycler.setLayoutManager(customLinearLayoutManagerLife);

        // With nested scrolling off, the outer NestedScrollView does all the scrolling, and both
        // lists scroll as one page.
        dailyRecycler.setNestedScrollingEnabled(false);
        lifeRecycler.setNestedScrollingEnabled(false);

        dailyRecycler.setAdapter(dailyAdapter);
        lifeRecycler.setAdapter(lifeAdapter);
    }

    public final void setMissionClickListeners() {
        // Each listener passes its own list, so a position is always looked up in the list that
        // was tapped.
        lifeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                handleMissionClick(lifeMissions, position);
            }
        });
        dailyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                  handleMissionClick(dailyMissions, position);
            }
        });
    }

    public final void requestMissions() {
        // The stored access token is read with an empty default and encrypted with StringCipher
        // before it is sent to getAchievementList.
        String token  = AppHelper.getStringPref(hostActivity, "keyCWC_access_token", "");

        InvoiceApi.getAchievementList(StringCipher.encryptAes("YOUR_SECRET_KEY", token), (success, jsonObject) -> {

            // The callback always goes to onMissionsLoaded, whether or not the request succeeded.
            onMissionsLoaded(success, jsonObject);
        });
    }

    private void onMissionsLoaded(boolean success, JSONObject jsonObject) {
        MissionItem[] missionItems = null;
        Gson gson = new Gson();

        // Clears earlier daily entries so a reload does not append to the old ones.
        if(dailyMissions.size() != 0) dailyMissions.clear();

        if(success) {
            try {
                // The mission array sits under the key "bouns" in the response. It is turned back
                // into a string so Gson can parse it and the raw text can be cached.
                String bouns = jsonObject.getJSONArray("bouns").toString();
                missionItems = gson.fromJson(bouns, MissionItem[].class);
                // Caches the raw array only after Gson has parsed it, so the failure path below
                // reads back the last list that parsed.
                AppHelper.putStringPref(hostActivity, "achievement_content", bouns);
            } catch (Exception e) {
                // If parsing throws, missionItems stays null and fillMissionLists returns at once,
                // so the lists keep whatever they held.
                e.printStackTrace();
            }
        }
        else {
            // Fall back to the last cached list
            String bouns = AppHelper.getStringPref(hostActivity, "achievement_content", "[]");
            // The cache defaults to "[]", which parses to an empty array. With nothing cached,
            // both sections stay empty.
            missionItems = gson.fromJson(bouns, MissionItem[].class);
        }

        fillMissionLists(missionItems);
        // The lists are filled before this point, but notifyDataSetChanged is posted to the UI
        // thread because views may only be touched there.
        hostActivity.runOnUiThread(()->refreshMissionAdapters());
    }

    public final void fillMissionLists(MissionItem[] missionItems) {
        // A null array leaves both lists unchanged.
        if(missionItems == null) return;

        List<MissionItem> dailyList = new ArrayList<MissionItem>();
        List<MissionItem> lifeList = new ArrayList<MissionItem>();

        for (int i = 0; i < missionItems.length; i++) {
            MissionItem item = missionItems[i];
            // Missions whose status is "0" are skipped and never shown.
            if (item.getStatus().equals("0")) continue;

            // A life-period check comes first, so an item marked both ways goes only to the
            // lifetime section. An item that is neither is dropped.
            if (item.isLifePeriod())
                lifeList.add(item);

            else if (item.isDayPeriod())
                dailyList.add(item);
        }

        dailyMissions.addAll(dailyList);
        lifeMissions.addAll(lifeList);
    }

    private void refreshMissionAdapters() {
        // The null checks cover the case where initMissionLists returned early without a host
        // activity.
        if(dailyAdapter != null) {dailyAdapter.notifyDataSetChanged();}
        if(lifeAdapter != null) {lifeAdapter.notifyDataSetChanged();}
    }

    // Finishes the host activity with the result code of the mission's target screen
    public final void handleMissionClick(ArrayList<MissionItem> missions, int position) {
        // A click on an empty list is ignored.
        if(missions == null || missions.size() == 0) return;
        MissionItem item = missions.get(position);
        if(item == null) return;
        // A mission whose uses are all spent cannot be clicked through.
        if(item.isAllUsed())
            return;

        // A null or empty app path does nothing, and so does any path not listed below. The host
        // then stays open.
        if(item.getAppPath() != null && item.getAppPath().length() > 0) {
            // Each known path maps to its own fixed result code, which the host activity reads
            // after finish().
            switch (item.getAppPath()) {
                case "ad":
                    hostActivity.setResult(546);
                    hostActivity.finish();
                    break;
                case "invoice":
                    hostActivity.setResult(714);
                    hostActivity.finish();
                    break;
                case "scan":
                    hostActivity.setResult(711);
                    hostActivity.finish();
                    break;
                case "barcode":
                    hostActivity.setResult(712);
                    hostActivity.finish();
                    break;
                case "write":
                    hostActivity.setResult(713);
                    hostActivity.finish();
                    break;

                case "market":
                    hostActivity.setResult(717);
                    hostActivity.finish();
                    break;
                case "manual":
                    hostActivity.setResult(715);
                    hostActivity.finish();
                    break;

                case "setting":
                    hostActivity.setResult(716);
                    hostActivity.finish();
                    break;
                case "game":
                    hostActivity.setResult(718);
                    hostActivity.finish();
                    break;
                case "setting_name":
                    hostActivity.setResult(937);
                    hostActivity.finish();
                    break;
                case "setting_avatar":
                    hostActivity.setResult(560);
                    hostActivity.finish();
                    break;
                case "setting_getprize":
                    hostActivity.setResult(380);
                    hostActivity.finish();
                    break;
                case "map":
                    hostActivity.setResult(296);
                    hostActivity.finish();
                    break;
                case "membercard":
                    hostActivity.setResult(282);
                    hostActivity.finish();
            }
        }
    }
}
