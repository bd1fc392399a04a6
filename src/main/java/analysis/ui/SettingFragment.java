/*
 * Builds the settings tab in one pass when its view is created. It binds every view, tints the
 * toolbar with the current theme, then fills the mission cards, the menu grid, the pref controls,
 * the event list and the link list, in that order. The pref controls read and write AppHelper
 * prefs directly, so other tabs see a change as soon as a control moves. The scanner and theme
 * choices also act on the host at once. The event and link lists start empty and are filled by two
 * server calls whose callbacks refill the lists in place and refresh their adapters.
 */
package analysis.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.adapter.AppListAdapter;
import app.adapter.EventAdapter;
import app.adapter.SettingAdapter;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.invoice.AppInfo;
import app.invoice.task.SettingLink;
import app.prefs.AppHelper;
import app.prefs.StringCipher;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.AboutUsActivity;
import money.com.cwinvoice.activity.LockActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MemberSettingActivity;
import money.com.cwinvoice.activity.MissionV2Activity;
import money.com.cwinvoice.activity.ReferrerCodeActivity;
import money.com.cwinvoice.activity.WebViewActivity;
import money.com.cwinvoice.adapter.MissionEntranceAdapter;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.MissionEntranceItem;
import money.com.cwinvoice.model.EventItem;
import money.com.cwinvoice.view.AllDisplayGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings tab: mission entrances, the menu of member, referral, lock and about screens, the
 * prefs the other tabs read (start tab, sounds, vibration, sound pack, scanner engine, theme), the
 * event list and the link list.
 */
public class SettingFragment extends BaseFragment {
    public static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * MemberSettingActivity is started from the host activity with this code, so its result
     * (logout, or name and avatorNum) goes to the host.
     */
    public static final int REQUEST_MEMBER_SETTING = 540;

    /**
     * Assigned in bindViews. Every one of these is null until onCreateView has run it.
     */
    public RelativeLayout toolbar;
    public RecyclerView entranceList;
    public AllDisplayGridView menuGrid;
    public RadioGroup pageGroup;
    public Switch soundSwitch;
    public Switch vibrateSwitch;
    public Switch soundTrackSwitch;
    public RadioGroup soundPackGroup;
    public RadioGroup scannerGroup;
    public RadioGroup themeGroup;
    public RecyclerView eventList;
    public RecyclerView linkList;

    /**
     * The event and link callbacks refill these lists in place and then notify their adapters, so
     * these same list objects must stay in use and never be replaced.
     */
    public ArrayList<MissionEntranceItem> entrances = new ArrayList<>();
    public ArrayList<AppInfo> menuItems = new ArrayList<>();
    public ArrayList<EventItem> events = new ArrayList<>();
    /**
     * Loaded from the app server as the event list is.
     */
    public ArrayList<SettingLink> links = new ArrayList<>();
    /**
     * Kept as a field so the download callback in onEventsLoaded can notify it.
     */
    public EventAdapter eventAdapter;

    @Override
    public void initViews() {
        // themePrimaryRes is read on every call, so calling this again after a theme change
        // recolours the toolbar.
        toolbar.setBackgroundColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));
    }

    /**
     * Must run before any init method, because each of them dereferences these fields.
     */
    public final void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        entranceList = view.findViewById(R.id.rv_mission_entrance);
        menuGrid = view.findViewById(R.id.gv_setting);
        pageGroup = view.findViewById(R.id.rg_default_page);
        soundSwitch = view.findViewById(R.id.switch_sound);
        vibrateSwitch = view.findViewById(R.id.switch_vibrate);
        soundTrackSwitch = view.findViewById(R.id.switch_sound_track);
        soundPackGroup = view.findViewById(R.id.rg_sound_pack);
        scannerGroup = view.findViewById(R.id.rg_scanner);
        themeGroup = view.findViewById(R.id.rg_theme);
        eventList = view.findViewById(R.id.rv_event);
        linkList = view.findViewById(R.id.rv_setting);
    }

    /**
     * Each card opens MissionV2Activity on its own tab through the extra "item". Its achievements
     * tab closes with the same result codes as MissionActivity, so the host starts it for 700.
     */
    public final void initEntrances() {
        // The order of these cards fixes the position the click listener receives: 0 is the
        // limitation card and 1 is the achievement card.
        entrances.add(new MissionEntranceItem(MissionEntranceItem.LIMITATION, MissionEntranceAdapter.ENTRANCE_TYPE.LIMITATION_MISSION));
        entrances.add(new MissionEntranceItem(MissionEntranceItem.ACHIEVEMENT_LIST, MissionEntranceAdapter.ENTRANCE_TYPE.ACHIEVEMENT_LIST));
        MissionEntranceAdapter adapter = new MissionEntranceAdapter(hostActivity, entrances);
        // Set before the list builds holders, which copy the listener when created.
        adapter.setOnItemClickListener((v, position) -> {
            Intent intent = new Intent(hostActivity, MissionV2Activity.class);
            // The item itself travels as the extra, so putExtra needs MissionEntranceItem to be
            // Serializable or Parcelable.
            intent.putExtra("item", entrances.get(position));
            // Going through hostActivity rather than this fragment's own startActivityForResult
            // means this fragment never receives the result itself.
            hostActivity.startActivityForResult(intent, 700);
        });
        entranceList.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        // With nested scrolling off, the list scrolls with the surrounding page. The event and
        // link lists are set up the same way.
        entranceList.setNestedScrollingEnabled(false);
        entranceList.setAdapter(adapter);
    }

    /**
     * Menu positions: 0 member settings, 1 referral code, 2 app lock, 3 about us.
     */
    public final void initMenu() {
        // The order of these four entries must match the positions handled in onMenuClick.
        menuItems.add(new AppInfo(ContextCompat.getDrawable(hostActivity, R.drawable.icon_default_avatar), "會員設定"));
        menuItems.add(new AppInfo(ContextCompat.getDrawable(hostActivity, R.drawable.gift), "好友分享"));
        menuItems.add(new AppInfo(ContextCompat.getDrawable(hostActivity, R.drawable.icon_check), "密碼鎖"));
        menuItems.add(new AppInfo(ContextCompat.getDrawable(hostActivity, R.drawable.book), "關於我們"));
        AppListAdapter adapter = new AppListAdapter(menuItems, hostActivity);
        adapter.setSettingMode(true);
        menuGrid.setAdapter(adapter);
        menuGrid.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> onMenuClick(position));
    }

    private void onMenuClick(int position) {
        // A position outside 0 to 3 matches no case and does nothing.
        switch (position) {
            case 0:
                // This is the only entry started for a result. The other three start plain
                // activities that return nothing.
                hostActivity.startActivityForResult(new Intent(hostActivity, MemberSettingActivity.class), REQUEST_MEMBER_SETTING);
                break;
            case 1:
                startActivity(new Intent(hostActivity, ReferrerCodeActivity.class));
                break;
            case 2:
                startActivity(new Intent(hostActivity, LockActivity.class));
                break;
            case 3:
                startActivity(new Intent(hostActivity, AboutUsActivity.class));
                break;
        }
    }

    /**
     * Shows each stored pref and writes it back on change, with the defaults its readers use.
     * default_page_index: 0 scan, 1 invoices, 2 market, 3 carrier. default_sound_index: 0 male
     * voice, 1 female voice. Scanner: "Vision" or "Zxing". default_theme_index: 0 blue, 1 pink,
     * 2 green, 3 purple.
     */
    public final void initPrefs() {
        // The stored index is applied before the listener is attached, so checking the saved
        // button does not write the pref back. For example, a stored 2 checks the third button.
        checkChild(pageGroup, AppHelper.getIntPref(hostActivity, "default_page_index", 0));
        // The value written is the child's position in the group, not its view id, so the order of
        // the buttons in the layout decides each stored index.
        pageGroup.setOnCheckedChangeListener((group, checkedId) ->
                AppHelper.putIntPref(hostActivity, "default_page_index", checkedIndex(group, checkedId)));

        // Each switch shows on when its pref has never been written.
        soundSwitch.setChecked(AppHelper.getBooleanPref(hostActivity, "isSound", true));
        soundSwitch.setOnCheckedChangeListener((b, checked) -> AppHelper.putBooleanPref(hostActivity, "isSound", checked));
        vibrateSwitch.setChecked(AppHelper.getBooleanPref(hostActivity, "isVibrate", true));
        vibrateSwitch.setOnCheckedChangeListener((b, checked) -> AppHelper.putBooleanPref(hostActivity, "isVibrate", checked));
        soundTrackSwitch.setChecked(AppHelper.getBooleanPref(hostActivity, "isSoundTrack", true));
        soundTrackSwitch.setOnCheckedChangeListener((b, checked) -> AppHelper.putBooleanPref(hostActivity, "isSoundTrack", checked));

        // When the pref is unset, the default of 1 checks the second button.
        checkChild(soundPackGroup, AppHelper.getIntPref(hostActivity, "default_sound_index", 1));
        soundPackGroup.setOnCheckedChangeListener((group, checkedId) ->
                AppHelper.putIntPref(hostActivity, "default_sound_index", checkedIndex(group, checkedId)));

        // The comparison ignores case: "vision" checks index 0, and any other value, such as
        // "Zxing", checks index 1.
        checkChild(scannerGroup, AppHelper.getStringPref(hostActivity, "Scanner", "Vision").equalsIgnoreCase("Vision") ? 0 : 1);
        scannerGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Only index 0 is stored as Vision. Every other index, including -1 when no child
            // matches, is stored as Zxing.
            boolean vision = checkedIndex(group, checkedId) == 0;
            AppHelper.putStringPref(hostActivity, "Scanner", vision ? "Vision" : "Zxing");
            // The scan tab runs the chosen engine when it is next shown.
            ((MainActivity) hostActivity).captureFragment.switchScanner(vision);
        });

        // When the pref is unset, the default of 1 checks the second theme button.
        checkChild(themeGroup, AppHelper.getIntPref(hostActivity, "default_theme_index", 1));
        themeGroup.setOnCheckedChangeListener((group, checkedId) -> onThemeChecked(checkedIndex(group, checkedId)));
    }

    /**
     * The new theme colours this tab's toolbar now and every screen opened from here on.
     */
    private void onThemeChecked(int index) {
        AppHelper.putIntPref(hostActivity, "default_theme_index", index);
        ThemeManager.setTheme(hostActivity, index);
        // Rereading themePrimaryRes here is what recolours the visible toolbar. Nothing else on
        // this tab is repainted by this method.
        initViews();
    }

    /**
     * An index with no child leaves the group unchecked.
     */
    private void checkChild(RadioGroup group, int index) {
        // Both bounds are checked because the index comes from stored prefs and may not fit the
        // current layout.
        if (index >= 0 && index < group.getChildCount()) {
            ((RadioButton) group.getChildAt(index)).setChecked(true);
        }
    }

    private int checkedIndex(RadioGroup group, int checkedId) {
        // An id that matches no child gives a null view, and indexOfChild then returns -1.
        return group.indexOfChild(group.findViewById(checkedId));
    }

    /**
     * The event list is the "List2" array of the same event config the scan tab loads. A tapped
     * event opens through MainActivity.handleDeepLink, as the scan tab's do.
     */
    public final void initEvents() {
        // The adapter is created before the download starts, so the callback always has an adapter
        // to notify.
        eventAdapter = new EventAdapter(events, hostActivity);
        // The item is read at click time, so the listener sees the list as it stands after the
        // latest refresh.
        eventAdapter.setListener((v, position) ->
                ((MainActivity) hostActivity).handleDeepLink(events.get(position).url, events.get(position).title, "setting_event"));
        eventList.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        eventList.setNestedScrollingEnabled(false);
        eventList.setAdapter(eventAdapter);

        // The sign is built from the access token saved when the tab is created, not when the
        // reply arrives.
        String sign = StringCipher.encryptAes("YOUR_SIGNING_KEY", AppHelper.getStringPref(hostActivity, "keyCWC_access_token", ""));
        // onEventsLoaded posts its list change through runOnUiThread, so the list and adapter are
        // only changed on the main thread, whichever thread runs this callback.
        InvoiceApi.getEventList(sign, (success, json) -> onEventsLoaded(success, json));
    }

    /**
     * A failed call or a missing key leaves the list as it was.
     */
    private void onEventsLoaded(boolean success, JSONObject json) {
        // A null hostActivity also stops here, since the update below needs it.
        if (!success || hostActivity == null) return;
        // Entries go into a separate list, and the shown list is only replaced after every entry
        // has parsed.
        ArrayList<EventItem> loaded = new ArrayList<>();
        try {
            JSONArray array = json.getJSONObject("android").getJSONObject("List2").getJSONArray("ary");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                // Each entry needs id, title, url, image and order. One missing or mistyped field
                // throws and discards the whole reply.
                loaded.add(new EventItem(item.getInt("id"), item.getString("title"), item.getString("url"),
                        item.getString("image"), item.getInt("order")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The adapter is notified on the main thread, where RecyclerView expects data changes to
        // be reported.
        hostActivity.runOnUiThread(() -> {
            // Clearing and then calling addAll keeps the same list object that the adapter and the
            // click listener read.
            events.clear();
            events.addAll(loaded);
            eventAdapter.notifyDataSetChanged();
        });
    }

    /**
     * A tapped link opens in WebViewActivity with uuid, agent and os added to its query.
     */
    public final void initLinks() {
        // The adapter's listener hands back a URL and a parameter map rather than a position.
        SettingAdapter adapter = new SettingAdapter(links, hostActivity);
        adapter.setListener((url, params) -> {
            // buildUpon keeps the URL's existing query, and each appendQueryParameter adds to it
            // with the value encoded. For example, a?x=1 with the map {os: android} becomes
            // a?x=1&os=android.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            Intent intent = new Intent(hostActivity, WebViewActivity.class);
            intent.putExtra("url", builder.build().toString());
            startActivity(intent);
        });
        linkList.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        linkList.setNestedScrollingEnabled(false);
        linkList.setAdapter(adapter);

        // Gson maps the reply's links array straight onto SettingLink fields.
        InvoiceApi.getSettingLinks((success, json) -> {
            if (success && hostActivity != null) {
                links.clear();
                // Arrays.asList only wraps the parsed array, and addAll copies its entries into
                // links, so links stays the same mutable list.
                links.addAll(Arrays.asList(new Gson().fromJson(json.optJSONArray("links").toString(), SettingLink[].class)));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // The views must be bound before any of the steps below uses them.
        bindViews(view);
        // The toolbar gets its theme colour before the lists are built. The two network loads
        // start last, from initEvents and initLinks.
        initViews();
        initEntrances();
        initMenu();
        initPrefs();
        initEvents();
        initLinks();
        return view;
    }
}
