/*
 * Lists limited-time missions in a RecyclerView and opens a tapped mission's page in
 * WebViewActivity. onCreateView runs bindViews, initRecyclerView, setItemClickListener and
 * loadMissions in that order, and each step relies on fields set by the one before. The adapter is
 * built on the missions list, and later steps clear or append to that same list and then notify
 * the adapter. loadMissions sends a request whose callback, parseMissions, appends parsed items.
 * On the UI thread it then adds a placeholder if nothing arrived and refreshes the adapter.
 */
package analysis.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.LimitationMissionAdapter;
import app.feature.InvoiceApi;
import app.invoice.LimitationMissionItem;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.ui.base.BaseFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.WebViewActivity;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitationMissionFragment extends BaseFragment {

    public static final String TAG = LimitationMissionFragment.class.getSimpleName();

    public ConstraintLayout bgLayout;
    public TextView titleView;
    public RecyclerView missionList;

    public LimitationMissionAdapter missionAdapter;
    public List<LimitationMissionItem> missions;

    @Override
    public void markVisible() {
        super.markVisible();
    }

    /**
     * Clears the existing list instead of making a new one, keeping the instance handed to the
     * adapter. The null branch only matters if this runs before initRecyclerView.
     */
    public final void loadMissions() {
        if (missions == null) {
            missions = new ArrayList<>();
        } else {
            missions.clear();
        }
        InvoiceApi.getLimitationMission(getContext(),
                (isSuccess, response) -> parseMissions(isSuccess, response));
    }

    /**
     * Runs whatever the outcome. On failure nothing is added, and on a JSONException the items
     * parsed before the bad entry stay. Either way the refresh below still runs, so an empty
     * result becomes the placeholder.
     */
    private void parseMissions(boolean isSuccess, JSONObject jsonObject) {
        if (isSuccess) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("mission_array");
                for(int i=0; i<jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    LimitationMissionItem item = new LimitationMissionItem(object);
                    missions.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        }
        // Skips the UI work when the host is gone or finishing, since refreshOnUiThread posts
        // through hostActivity.
        if (hostActivity != null && !hostActivity.isFinishing()) {
            refreshOnUiThread();
        }
    }

    public final void initRecyclerView() {
        missions = new ArrayList<>();
        missionAdapter = new LimitationMissionAdapter(hostActivity, missions);
        missionList.setAdapter(missionAdapter);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        missionList.setLayoutManager(layoutManager);
    }

    /**
     * 任務清單被點擊
     */
    public final void setItemClickListener() {
        missionAdapter.setListener((view, position) -> onMissionClick(view, position));
    }

    private void onMissionClick(View view, int position) {
        if (missions.size() == 0) return;
        LimitationMissionItem item = missions.get(position);
        // Only status 0 or 1 opens the page; any other status makes the tap do nothing. The
        // analytics event depends on is_attended, and values other than 0 or 1 log none.
        if (item.status == 0 || item.status == 1) {
            Context context = getContext();
            if (context != null) {
                if (item.is_attended == 0) {
                    Analytics.logEvent(context, "限時任務-"+"第一次");
                } else if (item.is_attended == 1) {
                    Analytics.logEvent(context, "限時任務-"+"重複");
                }
            }
            // Plain concatenation with no separator added, so item.url has to carry whatever joins
            // it to AppHelper.serverUrl.
            String url = AppHelper.serverUrl + item.url;
            Intent intent = new Intent(hostActivity, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", "任務專區");
            // Started through the activity, so the result for request code 7011 goes to the
            // activity's onActivityResult, not this fragment's.
            hostActivity.startActivityForResult(intent, 7011);
        }
    }

    @Override
    public void initViews() {

    }

    public final void bindViews(View rootView) {
        bgLayout = rootView.findViewById(R.id.cl_bg);
        titleView = rootView.findViewById(R.id.tv_title);
        missionList = rootView.findViewById(R.id.rv_mission);
    }

    /**
     * 沒有任務也要有一個任務
     */
    private void showEmptyPlaceholder() {
        // A list left empty gets one item built from an empty JSONObject, plus a toast, so the
        // view shows at least one row after each load.
        if (missions.size() <= 0) {
            missions.add(new LimitationMissionItem(new JSONObject()));
            AppHelper.showToast(hostActivity, "活動籌畫中");
        }
        missionAdapter.notifyDataSetChanged();
    }

    public final void refreshOnUiThread() {
        // The adapter notification has to run on the main thread, whatever thread delivered the
        // API callback.
        hostActivity.runOnUiThread(() -> {
            showEmptyPlaceholder();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_limitation_mission, container, false);
        bindViews(rootView);
        initRecyclerView();
        setItemClickListener();
        loadMissions();
        return rootView;
    }

}
