/*
 * Shows up to ten best-selling items for one spot, identified by spotId, in a ListView. setSpotId
 * has to be called before the view is created. onCreateView finds the no-data view, binds
 * HotSellAdapter to a new items list and then calls loadHotSellList. The response is read as
 * spotList, then the entry keyed by spotId, then its hotsellList, and each row becomes a
 * HotSellItem of name and unit_price strings. Adapter and visibility changes are posted to the
 * host activity's UI thread, and the adapter marks the first three rows with a crown and a TOP
 * label.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.feature.InvoiceApi;
import app.prefs.AppHelper;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

import money.com.cwinvoice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MostPeopleBuyFragment extends BaseFragment {
    /**
     * Read both to decide whether to send a request and as the key into the response's spotList.
     */
    public String spotId;
    public ListView listView;
    /**
     * Replaced by initList, so the list the adapter uses is the one created there.
     */
    public ArrayList<HotSellItem> items = new ArrayList<>();
    public HotSellAdapter adapter;
    public RelativeLayout noDataView;

    @Override
    public void initViews() {

    }

    /**
     * items is cleared in place because the adapter shares this list, and the adapter is told at
     * once. A blank spotId returns without a request and leaves noDataView unchanged.
     */
    public void loadHotSellList() {
        items.clear();
        adapter.notifyDataSetChanged();
        if (AppHelper.isBlankOrDefault(spotId))
            return;

        InvoiceApi.getMostPeopleBuy(spotId, new InvoiceApi.JsonCallback() {
            @Override
            public void onResult(boolean isSuccess, JSONObject data) {
                if (isSuccess) {
                    try {
                        JSONObject spotList = data.getJSONObject("spotList");
                        // A missing spot entry or hotsellList throws JSONException and goes to the
                        // catch below with no rows added.
                        JSONArray hotsellList = spotList.getJSONObject(spotId).getJSONArray("hotsellList");
                        for (int i = 0; i < hotsellList.length(); i++) {
                            // Only indexes 0 to 9 are kept, so a list of 15 entries yields 10
                            // rows.
                            if (i < 10) {
                                items.add(new HotSellItem(
                                        hotsellList.getJSONObject(i).getString("name"),
                                        hotsellList.getJSONObject(i).getString("unit_price")
                                ));
                            }
                        }
                        // Adapter and visibility changes go through the UI thread, whatever thread
                        // delivered the callback.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                noDataView.setVisibility(View.INVISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        // On a parse error, rows added so far stay in items and are shown; with
                        // none, noDataView is shown.
                        e.printStackTrace();
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                noDataView.setVisibility(items.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
                    }

                } else {
                    // items was already cleared before the request, so the list behind the no-data
                    // view is empty.
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

    }

    /**
     * Creates a fresh items list and an adapter bound to it. It must run before loadHotSellList,
     * which notifies that adapter.
     */
    public final void initList(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.lv_datalist);
        items = new ArrayList<>();
        adapter = new HotSellAdapter(hostActivity, items);
        listView.setAdapter(adapter);
    }

    /**
     * Takes effect on the next loadHotSellList, which onCreateView calls.
     */
    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_most_people_buy_list, container, false);
        noDataView = rootView.findViewById(R.id.rl_nodata);
        initList(rootView);
        loadHotSellList();
        return rootView;
    }

    public class HotSellItem {
        public String name;
        public String price;

        public HotSellItem(String name, String price) {
            this.name = name;
            this.price = price;
        }
    }

    /**
     * Holds the fragment's list by reference, so clearing or filling items changes what it shows.
     */
    public class HotSellAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<HotSellItem> items;

        public HotSellAdapter(Context context, ArrayList<HotSellItem> list) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            itemView = inflater.inflate(R.layout.item_most_people_buy, parent, false);
            ImageView crownView = itemView.findViewById(R.id.iv_crown);
            TextView topView = itemView.findViewById(R.id.tv_top);
            RelativeLayout blockView = itemView.findViewById(R.id.rl);
            TextView nameView = itemView.findViewById(R.id.tv_name);
            TextView priceView = itemView.findViewById(R.id.tv_price);

            // The crown and the TOP label appear only for positions 0, 1 and 2.
            if (position < 3) {
                crownView.setVisibility(View.VISIBLE);

            } else {
                crownView.setVisibility(View.INVISIBLE);
            }

            if (position >= 3) {
                topView.setVisibility(View.INVISIBLE);

            } else {
                topView.setVisibility(View.VISIBLE);
            }

            // Positions 0, 1 and 2 give "TOP 1", "TOP 2" and "TOP 3". Later rows also get text,
            // such as "TOP 0" at position 9, but it is hidden above.
            topView.setText("TOP " + (position + 1) % 10);
            // Even positions (0, 2, 4, ...) use the color resource; odd ones are white.
            blockView.setBackgroundColor(position % 2 == 0 ? getResources().getColor(R.color.map_tab_color_selected) : Color.WHITE);

            nameView.setText(items.get(position).name);
            // A price of "35", for example, shows as 35元.
            priceView.setText(items.get(position).price + "元");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tap only marks the name view selected.
                    nameView.setSelected(true);
                }
            });

            return itemView;
        }
    }
}
