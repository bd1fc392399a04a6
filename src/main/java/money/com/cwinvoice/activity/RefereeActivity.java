/*
 * Lists the followers returned by ReferrerHelper.getFollowers in a vertical RecyclerView. onCreate
 * themes the toolbar and creates an empty list and adapter. onResume loads the data only while
 * that list is empty, so once any follower is shown, later resumes do not reload it.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.adapter.RefereeAdapter;
import app.invoice.FriendInfo;
import app.feature.ReferrerHelper;
import app.feature.ThemeManager;
import app.prefs.Analytics;

import java.util.ArrayList;
import java.util.Arrays;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

public class RefereeActivity extends Activity {
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public RecyclerView refereeList;
    public ArrayList<FriendInfo> referees;
    public RefereeAdapter refereeAdapter;
    public ImageView backIcon;

    /**
     * Clears and refills the list in place, so the adapter built with this list shows the new
     * items once notified.
     */
    public final void loadReferees() {
        referees.clear();
        Gson gson = new Gson();
        FriendInfo[] array = gson.fromJson(ReferrerHelper.getFollowers(this), FriendInfo[].class);
        referees.addAll(Arrays.asList(array));
        refereeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_referee);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        refereeList= (RecyclerView) findViewById(R.id.lv_referee);
        backIcon = (ImageView) findViewById(R.id.iv_back);

        toolbar.setBackgroundColor( ContextCompat.getColor(this, ThemeManager.themePrimaryRes) );

        referees = new ArrayList<>();
        refereeAdapter = new RefereeAdapter(this, referees);
        LinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        // The layout manager is set to vertical explicitly before it is attached to the
        // RecyclerView.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        refereeList.setLayoutManager(linearLayoutManager);
        refereeList.setAdapter(refereeAdapter);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "好友分享已推薦朋友頁面");
        // Loading only when the list is empty keeps repeated resumes from rebuilding the list; if
        // the parsed array has no items, every resume tries again.
        if (referees.isEmpty()) {
            loadReferees();
        }
    }
}
