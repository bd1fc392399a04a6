/*
 * Filters a list of invoices by a search text and hands the matches to an InvoiceAdapter.
 * performFiltering builds the match list, and publishResults sets it on the adapter and asks it to
 * redraw.
 */
package app.invoice.task;

import android.widget.Filter;

import app.adapter.InvoiceAdapter;
import app.prefs.AppUtil;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.bean.Item;

/**
 * 快速查詢
 */
public class ItemFilter extends Filter {
    public InvoiceAdapter adapter;
    public List<Item> items;

    public ItemFilter(InvoiceAdapter adapter, List<Item> items) {
        this.adapter = adapter;
        this.items = items;
    }

    // 篩選
    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        FilterResults oReturn = new FilterResults();
        // All spaces are removed first, so "AB 12" searches for "AB12"; constraint must not be
        // null.
        String cons = constraint.toString().replaceAll(" ", "");
        if (cons != null && cons.length() > 0) {
            // Only the query is upper-cased, so it matches only text that already holds upper
            // case.
            cons = cons.toUpperCase();

            ArrayList<Item> result = new ArrayList<Item>();
            for (int i = 0; i < items.size(); i++) {
                String description = AppUtil.getItemDescription(items.get(i));  // 找關鍵字...「發票號碼」中間
                String sellerName = items.get(i).getSellerName();  // 名稱
                if (description.contains(cons) || sellerName.contains(cons)) {
                    result.add(items.get(i));
                }
            }
            oReturn.count = result.size();
            oReturn.values = result;
        } else {
            // An empty query returns the full list itself, not a copy.
            oReturn.count = items.size();
            oReturn.values = items;
        }

        return oReturn;
    }

    // 更新列表
    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        try {
            // The values are cast unchecked; a ClassCastException is printed and the adapter keeps
            // its items.
            adapter.setItems((List<Item>) results.values);
            adapter.notifyDataSetChanged();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
