/*
 * Builds the screen in a fixed order: views, listeners, the two tab fragments, markers from the
 * invoice client and the member-card prefs, drawing them on the map, then selecting the first one.
 * The markers list is the state every method shares: loadMarkers fills it, showMarkers draws it,
 * the love button filters it and onActivityResult searches it by seller BAN. selectMarker pushes
 * one marker's seller, invoices and BAN into both fragments. showTab keeps exactly one fragment
 * visible and colours the two tabs to match.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import analysis.ui.MostPeopleBuyFragment;
import analysis.ui.RecentBuyFragment;
import app.feature.ThemeManager;
import app.prefs.AppHelper;
import app.prefs.AppUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import map.MarkerMapView;
import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.model.MapMarker;
import money.com.cwinvoice.model.MemberCard;

/**
 * Offers map: one marker per seller of the invoices in the current and the previous period.
 * Tapping a marker shows that seller's recent buys and the spot's best sellers in two tabs. The
 * love list holds the markers of loved member cards and returns the seller BAN to show. Started
 * for result 842; the recent-buy scan button finishes it with goScan.
 */
public class MapsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * onActivityResult acts only on results with this code; any other result goes to super and
     * nothing more.
     */
    private static final int REQUEST_LOVE_LIST = 843;

    public RelativeLayout toolbar;
    public TextView backText;
    public TextView loveText;
    public TextView shopText;
    public TextView recentTab;
    public TextView mostTab;
    public MarkerMapView mapView;

    /**
     * Kept in first-seen seller order; loadMarkers clears and refills it, and index 0 is the
     * marker onCreate selects.
     */
    public ArrayList<MapMarker> markers = new ArrayList<>();
    public RecentBuyFragment recentBuyFragment;
    public MostPeopleBuyFragment mostPeopleBuyFragment;

    /**
     * Passed back as isDoLogin by RecentBuyFragment. This screen offers no login of its own, so it
     * stays false.
     */
    public boolean loginSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout takes the current theme.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_maps);

        bindViews();
        bindListeners();
        // The fragments must exist before selectMarker below writes into them.
        setupFragments();
        loadMarkers();
        showMarkers();
        // When no invoice carries a usable seller BAN the list is empty, nothing is selected and
        // the shop title and fragments stay unset.
        if (markers.size() > 0) {
            selectMarker(markers.get(0));
        }
    }

    public final void bindViews() {
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        backText = (TextView) findViewById(R.id.tv_back);
        loveText = (TextView) findViewById(R.id.tv_love);
        shopText = (TextView) findViewById(R.id.tv_shop);
        recentTab = (TextView) findViewById(R.id.tv_recent);
        mostTab = (TextView) findViewById(R.id.tv_most);
        mapView = (MarkerMapView) findViewById(R.id.map_view);
        // The toolbar colour comes from ThemeManager at run time, not from the layout.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    public final void bindListeners() {
        backText.setOnClickListener(v -> finish());
        loveText.setOnClickListener(this::onLoveClick);
        recentTab.setOnClickListener(v -> showTab(0));
        mostTab.setOnClickListener(v -> showTab(1));
        // The cast relies on every marker tag being the MapMarker that showMarkers passed along
        // with its bitmap.
        mapView.setOnMarkerClickListener(tag -> selectMarker((MapMarker) tag));
    }

    public final void setupFragments() {
        recentBuyFragment = new RecentBuyFragment();
        mostPeopleBuyFragment = new MostPeopleBuyFragment();
        // Both fragments share fl_container, and commitNow adds them at once so the showTab call
        // below can show and hide them straight away.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, recentBuyFragment)
                .add(R.id.fl_container, mostPeopleBuyFragment)
                .commitNow();
        showTab(0);
    }

    /**
     * Groups the invoices by seller BAN, newest first within each marker. Invoices without a BAN
     * get no marker, because the marker colour is taken from the BAN as a number. A seller whose
     * BAN is the parent BAN of a stored member card takes the card's small icon and love mark.
     */
    public final void loadMarkers() {
        // Invoices from the current period and the one before it are listed together, so a seller
        // bought from in either period gets a single marker.
        String period = AppUtil.getCurrentPeriod();
        // LinkedHashMap keeps sellers in the order of their first invoice from listByPeriods, and
        // that order fixes which marker onCreate selects.
        LinkedHashMap<String, MapMarker> bySeller = new LinkedHashMap<>();
        for (Item item : ((MyApplication) getApplication()).getClient()
                .listByPeriods(AppUtil.getPreviousPeriodKey(period), period)) {
            if (AppHelper.isBlankOrDefault(item.getSellerBan())) {
                continue;
            }
            // The key is the raw BAN string, so two invoices with the same BAN share one marker
            // and any difference in the string makes two markers.
            MapMarker marker = bySeller.get(item.getSellerBan());
            if (marker == null) {
                marker = new MapMarker();
                marker.setSellerBan(item.getSellerBan());
                bySeller.put(item.getSellerBan(), marker);
            }
            marker.itemList.add(item);
        }

        // With an empty or default string the card step is skipped, and every marker stays unloved
        // with no imageUrl.
        String cardData = AppHelper.getStringPref(this, "key_member_cards", "");
        if (!AppHelper.isBlankOrDefault(cardData)) {
            // The TypeToken lets Gson build MemberCard elements rather than untyped maps.
            ArrayList<MemberCard> cards = new Gson().fromJson(cardData, new TypeToken<ArrayList<MemberCard>>() {}.getType());
            for (MemberCard card : cards) {
                // A card whose parent BAN has no invoice in the two periods is ignored. If two
                // cards share a parent BAN, the later one in the array wins.
                MapMarker marker = bySeller.get(card.parentBan);
                if (marker != null) {
                    marker.parentBan = card.parentBan;
                    marker.imageUrl = card.smallIconUrl;
                    marker.isLove = card.isLove;
                }
            }
        }

        // Cleared before refilling so that loading again does not duplicate markers.
        markers.clear();
        markers.addAll(bySeller.values());
    }

    public final void showMarkers() {
        // Clearing first keeps a redraw from stacking new markers on the old ones.
        mapView.clear();
        for (final MapMarker marker : markers) {
            // A marker reaches the map only when createMarkerView calls back with its bitmap;
            // resultCode is not checked here.
            marker.createMarkerView(this, (resultCode, bitmap) -> mapView.addMarker(bitmap, marker));
        }
    }

    public final void selectMarker(MapMarker marker) {
        // The recent-buy fragment gets the marker's invoices, and the best-seller fragment gets
        // its seller BAN as the spot id.
        shopText.setText(marker.getSeller());
        recentBuyFragment.setItems(marker.getItemList());
        mostPeopleBuyFragment.setSpotId(marker.getSellerBan());
        // Until onStart the fragments have no views; their onCreateView then builds the rows and
        // asks for the best sellers itself.
        if (recentBuyFragment.getView() != null) {
            recentBuyFragment.rebuildRows();
            mostPeopleBuyFragment.loadHotSellList();
        }
    }

    /**
     * Tab 0 is recent buys and tab 1 best sellers. Any other value, say 2, leaves both tabs white
     * and shows the best-seller fragment, because the show and hide choices only test for 0.
     */
    public final void showTab(int tab) {
        int selectedColor = ContextCompat.getColor(this, R.color.map_tab_color_selected);
        recentTab.setBackgroundColor(tab == 0 ? selectedColor : Color.WHITE);
        recentTab.setTextColor(tab == 0 ? Color.WHITE : selectedColor);
        mostTab.setBackgroundColor(tab == 1 ? selectedColor : Color.WHITE);
        mostTab.setTextColor(tab == 1 ? Color.WHITE : selectedColor);
        getSupportFragmentManager().beginTransaction()
                .show(tab == 0 ? recentBuyFragment : mostPeopleBuyFragment)
                .hide(tab == 0 ? mostPeopleBuyFragment : recentBuyFragment)
                .commitNow();
    }

    private void onLoveClick(View view) {
        // Only loved markers are passed, and an empty list still opens the love list.
        ArrayList<MapMarker> loveMarkers = new ArrayList<>();
        for (MapMarker marker : markers) {
            if (marker.isLove) {
                loveMarkers.add(marker);
            }
        }
        Intent intent = new Intent(this, MapLoveListActivity.class);
        // The ArrayList goes in as a Serializable extra, so its MapMarker elements are serialized
        // with it.
        intent.putExtra("data", loveMarkers);
        startActivityForResult(intent, REQUEST_LOVE_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The love list returns the seller BAN of the tapped marker.
        if (requestCode == REQUEST_LOVE_LIST && resultCode == RESULT_OK && data != null) {
            String sellerBan = data.getStringExtra("data");
            // The first marker with the returned BAN is selected; a BAN that is null or matches no
            // marker selects nothing.
            for (MapMarker marker : markers) {
                if (marker.getSellerBan().equals(sellerBan)) {
                    selectMarker(marker);
                    break;
                }
            }
        }
    }
}
