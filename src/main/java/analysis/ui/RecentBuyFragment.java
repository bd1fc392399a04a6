/*
 * Shows the recent purchases as an expandable list. Each invoice Item becomes a group row, and its
 * detail entries become child rows plus a closing total row. rebuildRows turns the current items
 * into collapsed groups. For an item with no details yet, it shows a placeholder group and starts
 * a fetch: a direct carrier query on a background thread when the random number is "0000",
 * otherwise an InvoiceRecord query. When a fetch succeeds, the item's JSON is stored through the
 * application's client and insertItemRows replaces the placeholder group on the UI thread. The
 * fragment and BuyAdapter share one rows list. Expanding a group inserts its children into that
 * list, and collapsing removes them again.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.BaseFragment;
import app.feature.EinvoiceApi;
import app.invoice2.InvoiceRecord;
import app.prefs.AppHelper;
import app.invoice.AdInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MapsActivity;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.Item;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RecentBuyFragment extends BaseFragment {
    /**
     * Set from outside through setItems. rebuildRows reads it to build one group per item.
     */
    public ArrayList<Item> items = new ArrayList<Item>();
    public RecyclerView recyclerView;
    /**
     * Passed to BuyAdapter as is, so rows.clear() in rebuildRows also empties the adapter's data.
     */
    public ArrayList<BuyRow> rows;
    public RelativeLayout noBuyLayout;
    public BuyAdapter buyAdapter;
    public Button scanButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_recent_buy_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_buyList);
        noBuyLayout = (RelativeLayout) view.findViewById(R.id.rl_nobuy);
        scanButton = (Button) view.findViewById(R.id.btn_scan);
        setupScanButton();
        LinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        rows = new ArrayList<BuyRow>();
        buyAdapter = new BuyAdapter(rows);
        recyclerView.setAdapter(buyAdapter);

        // Builds the rows from whatever items were set before the view was created.
        rebuildRows();

        return  view;
    }

    @Override
    public void initViews() {

    }

    public void rebuildRows() {
        // Groups are re-added below, all collapsed, so any expansion state is lost on each
        // rebuild.
        rows.clear();

        // Holds one detail list per item, in the same order as items, because both branches below
        // add exactly one entry. That is why totalDetails.get(i) lines up with items.get(i).
        ArrayList<List<AdInfo>> totalDetails = new ArrayList<List<AdInfo>>();
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getDetailList().size() != 0) {
                ArrayList<AdInfo> detailList = items.get(i).getDetailList();
                totalDetails.add(new ArrayList<AdInfo>());
                totalDetails.get(i).addAll(detailList);
            }
            else {
                // Placeholder row shown while the details are still being fetched
                ArrayList<AdInfo> customDetailList = new ArrayList<AdInfo>();
                AdInfo adInfo = new AdInfo();
                adInfo.note = "0";
                adInfo.hint = "0";
                adInfo.value = "0";
                adInfo.key = "與財政部確認消費明細中";
                customDetailList.add(adInfo);
                ArrayList<AdInfo> totalCustomList = new ArrayList<>();
                totalCustomList.addAll(customDetailList);
                totalDetails.add(totalCustomList);

                final Item localItem = items.get(i);
                final int index = i;
                // The fetch path depends on the random number. "0000" uses a blocking carrier call
                // on a new thread, any other non-null value uses the asynchronous InvoiceRecord
                // query, and null starts no fetch, so the placeholder stays.
                if(localItem.getRandom_num() != null && localItem.getRandom_num().equals("0000")) {
                    Thread t = new Thread(() -> {
                            fetchInvoiceDetail(localItem, index);
                    });
                    t.start();
                }
                else if (localItem.getRandom_num() != null) {

                        (new InvoiceRecord(localItem)).queryInvoice(getContext(), (success, jsonObject) -> {
                                onInvoiceLoaded(localItem, index, success, jsonObject);
                        });

                }
            }
        }
        
        // Each detail list becomes one collapsed group. Only the GroupRow goes into rows, and its
        // children wait in groupRow.children until the group is expanded.
        for(int i = 0; i < totalDetails.size(); i++) {
            String date = items.get(i).getDate();
            List<AdInfo> adInfos = totalDetails.get(i);
            GroupRow groupRow = new GroupRow();
            groupRow.date = date;
            // The first entry names the group, and its price starts the running total. The group
            // row shows only this first price.
            groupRow.name = adInfos.get(0).key;
            int totalPrice = computePrice(adInfos.get(0));

            groupRow.price = "" + totalPrice;
            groupRow.groupId = i;
            groupRow.children = new ArrayList<>();
            groupRow.type = BuyRowType.GROUP;

            // A list of n entries gives n-1 CHILD rows for entries 1..n-1 and one TOTAL row. With
            // prices 10, 20 and 5, the children show 20 and 5, and the total row shows 10+20+5=35.
            for(int j = 0; j < adInfos.size(); j++) {
                 DetailRow detailRow = new DetailRow();
                 if(j == adInfos.size()-1) {
                     detailRow.name = "總共";
                     detailRow.price = "" + totalPrice;
                     detailRow.type = BuyRowType.TOTAL;
                     detailRow.group = groupRow;
                 }
                 else {
                     detailRow.date = date;
                     detailRow.name = adInfos.get(j + 1).key;
                     int price = computePrice(adInfos.get(j + 1));
                     detailRow.price = "" + price;
                     totalPrice = totalPrice + price;
                     detailRow.group = groupRow;
                     detailRow.type = BuyRowType.CHILD;
                 }
                 groupRow.addChild(detailRow);
            }
            buyAdapter.addGroup(groupRow);
        }

    // One full refresh after all groups are added.
    buyAdapter.notifyDataSetChanged();


    }

    // A product with a fractional part is rounded up to the next whole number
    public final int computePrice(AdInfo detail) {
        // Order of checks: a positive note is used as the price directly, truncated to an int.
        // Otherwise, if the hint is at least 1 in magnitude, the price is hint*value rounded up.
        // Otherwise it is note*value. For example, note "0", hint "3", value "2.5" gives 7.5,
        // which intValue cuts to 7, and since 7 < 7.5 the result is 8.
        if(Float.valueOf(detail.note) > 0) {
            return (Float.valueOf(detail.note).intValue());
        }
        else if(Float.valueOf(detail.hint).intValue() != 0){
            if(Float.valueOf(detail.hint).intValue() != 0) {
                Float floatValue = Float.valueOf(detail.hint) * Float.valueOf(detail.value);
                if(floatValue.intValue() < floatValue) return  floatValue.intValue() + 1;
                return floatValue.intValue();
            }
            else
                return (int) (Float.valueOf(detail.hint) * Float.valueOf(detail.value));
        }
        else {
            // Here note is not positive. The placeholder row has note, hint and value all "0", so
            // it lands here and prices at (int)(0*0)=0.
            if(Float.valueOf(detail.note).intValue() != 0) {
                Float floatValue = Float.valueOf(detail.note) * Float.valueOf(detail.value);
                if(floatValue.intValue() < floatValue) return  floatValue.intValue() + 1;
                return floatValue.intValue();
            }
            else
                return (int) (Float.valueOf(detail.note) * Float.valueOf(detail.value));
        }
    }

    /**
     * Performs a blocking carrier lookup, so it is only called from the background thread started
     * in rebuildRows.
     */
    public final String buildInvoiceJson(Item localItem) {
        String username = AppHelper.getStringPref(getContext(), "barcode", "");
        String password = AppHelper.getStringPref(getContext(), "verifycode", "");

        String date = localItem.getDate();
        // Turns the item's yyyyMMdd date into yyyy/MM/dd. The date must be at least eight
        // characters long, or substring throws.
        date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);

        return EinvoiceApi.fetchCarrierInvoiceRaw(localItem, username, password, date);
    }

    private void addItemRows(Item localItem, int index) {
        insertItemRows(localItem, index);
    }

    public void refreshAdapter() {
        buyAdapter.notifyDataSetChanged();
    }

    private void fetchInvoiceDetail(Item localItem, int index) {
        String result = buildInvoiceJson(localItem);

        try {
            JSONObject outer = new JSONObject(result);
            // Only a code of 200 in the JSON is accepted. Any other code, or a parse error, leaves
            // the placeholder group showing.
            if (outer.getInt("code") == 200) {
                // The JSON is stored on the item and through the application's client before the
                // rows are rebuilt from the item's detail list.
                localItem.setJson_string(result);
                ((MyApplication) getActivity().getApplication()).getClient().updateJson(
                        localItem.getInvoice(),
                        localItem.getPeriod(),
                        localItem.getJson_string());
                // Runs on a background thread, so the row change is posted to the UI thread, where
                // the adapter may be touched.
                getActivity().runOnUiThread(() -> addItemRows(localItem, index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onInvoiceLoaded(Item localItem, int index, boolean success, JSONObject jsonObject) {
        // A failed query leaves the placeholder group in place.
        if (!success) {return;}

        String result = jsonObject.toString();
         try {
            // The response counts as a real invoice only when it contains "invPeriod".
            if (jsonObject.has("invPeriod")) {
                localItem.setJson_string(result);
                ((MyApplication) getActivity().getApplication()).getClient().updateJson(
                        localItem.getInvoice(),
                        localItem.getPeriod(),
                        result);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        insertItemRows(localItem,index);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ArrayList<Item> getItems() {
        return items;

    }



    /**
     * View types stored in BuyRow.type and returned by getItemViewType. A type outside these three binds
     * nothing.
     */
    private static class BuyRowType {
        static final int GROUP = 1;
        static final int CHILD = 2;
        static final int TOTAL = 3;
    }

    /**
     * type holds one of the BuyRowType values and decides how the row is bound.
     */
    public class BuyRow {
        public String date;
        public String name;
        public String price;
        public int type;
    }

    public class GroupRow extends BuyRow {
        /**
         * Starts collapsed. onGroupClick flips it, and binding uses it for the arrow rotation and
         * the pink background of the group and its rows.
         */
        public boolean expanded = false;
        /**
         * Equals the item's index in items. Collapsing and replaceGroup use it to find this
         * group's rows.
         */
        public int groupId;
        public List<DetailRow> children;

        public void addChild(DetailRow detailRow) {
            children.add(detailRow);
        }
    }

    /**
     * group points back to the owning GroupRow, so child and total rows can match its id and its
     * expanded state.
     */
    public class DetailRow extends BuyRow {
        public GroupRow group;
    }


    public class BuyViewHolder extends RecyclerView.ViewHolder{
        public TextView dateView, nameView, priceView;
        public RelativeLayout redLine;
        public ImageView arrowView;

        public BuyViewHolder(View view) {
            super(view);

            dateView = (TextView) view.findViewById(R.id.tv_date);
            nameView = (TextView) view.findViewById(R.id.tv_item);
            priceView = (TextView) view.findViewById(R.id.tv_price);
            redLine = (RelativeLayout) view.findViewById(R.id.rl_redLine);
            arrowView = (ImageView) view.findViewById(R.id.iv_arrow);

        }
    }

    public class BuyAdapter extends RecyclerView.Adapter<BuyViewHolder> {

        public List<BuyRow> rows;

        public BuyAdapter(List<BuyRow> rows) {
            // Keeps the fragment's own list rather than a copy, so changes made by the fragment
            // show up here.
            this.rows = rows;
        }

        @Override
        public BuyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View root = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_map_buy_list, viewGroup, false);
            return new BuyViewHolder(root);
        }


        @Override
        public void onBindViewHolder(BuyViewHolder buyViewHolder, int position) {
            int type = getItemViewType(position);
            BuyRow row = rows.get(position);

            switch (type) {
                case BuyRowType.GROUP:
                    GroupRow group = (GroupRow) row;


                    buyViewHolder.dateView.setVisibility(View.VISIBLE);
                    buyViewHolder.redLine.setVisibility(View.INVISIBLE);
                    buyViewHolder.dateView.setText(AppHelper.formatDate(group.date));
                    buyViewHolder.priceView.setText(group.price + "元");
                    buyViewHolder.nameView.setText(group.name);
                    buyViewHolder.arrowView.setVisibility(View.VISIBLE);
                    // The arrow turns -90° when expanded and 90° when collapsed.
                    buyViewHolder.arrowView.setRotation(group.expanded ? -90f : 90f);
                    // An expanded group is pink. A collapsed group alternates by position, with
                    // even positions in the tab color and odd positions in white.
                    buyViewHolder.itemView.setBackgroundColor(
                            group.expanded
                                    ? RecentBuyFragment.this.getResources().getColor(R.color.pink_red)
                                    : (position % 2 == 0 ? RecentBuyFragment.this.getResources().getColor(R.color.map_tab_color_selected) : Color.WHITE));
                    buyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is taken at bind time; expanding inserts the children right
                            // after it.
                            onGroupClick(group, position);
                        }
                    });
                    break;
                case BuyRowType.CHILD:
                    DetailRow detailRow = (DetailRow) row;
                    buyViewHolder.dateView.setVisibility(View.INVISIBLE);
                    buyViewHolder.redLine.setVisibility(View.INVISIBLE);
                    buyViewHolder.priceView.setText(detailRow.price + "元");
                    buyViewHolder.nameView.setText(detailRow.name);
                    buyViewHolder.arrowView.setVisibility(View.INVISIBLE);
                    // Child and total rows follow their group's expanded flag. While shown they
                    // are pink, and the white branch covers rows bound just after collapsing.
                    buyViewHolder.itemView.setBackgroundColor(detailRow.group.expanded ? RecentBuyFragment.this.getResources().getColor(R.color.pink_red) : RecentBuyFragment.this.getResources().getColor(R.color.white));
                    break;
                case BuyRowType.TOTAL:
                    detailRow = (DetailRow) row;

                    buyViewHolder.dateView.setVisibility(View.INVISIBLE);
                    buyViewHolder.redLine.setVisibility(View.VISIBLE);
                    buyViewHolder.priceView.setText(detailRow.price + "元");

                    buyViewHolder.arrowView.setVisibility(View.INVISIBLE);
                    buyViewHolder.nameView.setText("總共");
                    buyViewHolder.itemView.setBackgroundColor(detailRow.group.expanded ? RecentBuyFragment.this.getResources().getColor(R.color.pink_red) : RecentBuyFragment.this.getResources().getColor(R.color.white));
                    break;

            }
        }

        @Override
        public int getItemViewType(int position) {
            BuyRow row = rows.get(position);
            return row.type;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Expanding inserts the group's children right after it. Collapsing removes every CHILD or
         * TOTAL row whose group id matches, wherever it sits.
         */
        public final void onGroupClick(GroupRow groupRow, int position) {
            groupRow.expanded = !groupRow.expanded;

            if(groupRow.expanded) {
                rows.addAll(position + 1, groupRow.children);
            }
            else {
                 // An explicit Iterator is used so rows can be removed during the scan without a
                 // ConcurrentModificationException.
                 Iterator<BuyRow> iterator = rows.iterator();
                 while (iterator.hasNext()) {
                    BuyRow row = iterator.next();

                    // Only CHILD and TOTAL rows are DetailRows, so the cast is done only after
                    // this type check.
                    if (row.type == BuyRowType.CHILD || row.type == BuyRowType.TOTAL) {
                        if (((DetailRow) row).group.groupId == groupRow.groupId) {
                            iterator.remove();
                        }
                    }
                }
            }

            // A full refresh, since rows shift both ways from the changed position.
            buyAdapter.notifyDataSetChanged();
        }

        public void addGroup(GroupRow groupRow) {
            rows.add(groupRow);
        }

        /**
         * Removes the first group with this id, with its rows when it was expanded, and appends
         * the new one at the end, so the group moves to the bottom of the list. The break is
         * required: continuing the for-each after remove would throw
         * ConcurrentModificationException.
         */
        public void replaceGroup(GroupRow groupRow, int id) {
            for(BuyRow row: rows) {
                if(row instanceof GroupRow) {
                    if(((GroupRow) row).groupId == id) {
                        rows.removeAll(((GroupRow) row).children);
                        rows.remove(row);
                        break;
                    }
                }
            }
            rows.add(groupRow);
        }
    }

    /**
     * Rebuilds one group from the item's detail list, using the same steps as rebuildRows, and
     * swaps it in for the group with id index. The list must hold at least one entry, because
     * get(0) would throw on an empty list.
     */
    public final void insertItemRows(Item localItem, int index) {

        ArrayList<AdInfo> adInfos = localItem.getDetailList();
        String date = localItem.getDate();
        GroupRow groupRow = new GroupRow();
        groupRow.date = date;
        groupRow.name = adInfos.get(0).key;
        int totalPrice = computePrice(adInfos.get(0));

        groupRow.price = "" + totalPrice;
        // Keeps the same id as the placeholder, so replaceGroup can find and remove it.
        groupRow.groupId = index;
        groupRow.children = new ArrayList<>();
        groupRow.type = BuyRowType.GROUP;

        for(int j = 0; j < adInfos.size(); j++) {
            DetailRow detailRow = new DetailRow();
            if(j == adInfos.size()-1) {
                detailRow.name = "總共";
                detailRow.price = "" + totalPrice;
                detailRow.type = BuyRowType.TOTAL;
                detailRow.group = groupRow;
            }
            else {
                detailRow.date = date;
                detailRow.name = adInfos.get(j + 1).key;
                int price = computePrice(adInfos.get(j + 1));
                detailRow.price = "" + price;
                totalPrice = totalPrice + price;
                detailRow.group = groupRow;
                detailRow.type = BuyRowType.CHILD;
            }
            groupRow.addChild(detailRow);
        }
        buyAdapter.replaceGroup(groupRow, index);
        buyAdapter.notifyDataSetChanged();
    }

    /**
     * Only toggles the empty-state layout; rows are not rebuilt here. noBuyLayout is null until onCreateView
     * has run, hence the check.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;

        if (noBuyLayout != null)
            noBuyLayout.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }

    public final void setupScanButton() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("goScan", true);
                // hostActivity must be a MapsActivity, or this cast throws. When its login has
                // succeeded, the result also carries isDoLogin.
                if(((MapsActivity) hostActivity).loginSucceeded)
                    intent.putExtra("isDoLogin", true);
                // Finishing hands the goScan request back to the caller.
                hostActivity.setResult(Activity.RESULT_OK, intent);
                hostActivity.finish();
            }
        });
    }
}
