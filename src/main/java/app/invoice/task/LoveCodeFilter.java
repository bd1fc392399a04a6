/*
 * Filters the love-code list off the UI thread in performFiltering, as Filter does, and hands the
 * result to LoveCodeAdapter in publishResults on the UI thread. The original objects list is read
 * but never changed here.
 */
package app.invoice.task;

import android.widget.Filter;

import app.adapter.LoveCodeAdapter;
import app.invoice.KeyPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters KeyPair entries for LoveCodeAdapter by substring match on first or second. An empty
 * query returns the original list object itself.
 */
public class LoveCodeFilter extends Filter {

    public List<KeyPair> objects;
    public LoveCodeAdapter adapter;

    public LoveCodeFilter(LoveCodeAdapter adapter, List<KeyPair> objects) {
        this.adapter = adapter;
        this.objects = objects;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        String query = constraint.toString();
        // Spaces are stripped before the length check, so a blank query shows everything. Only the
        // query is upper-cased, so lowercase letters in the fields never match letters.
        query = query.replaceAll(" ", "");

        if (query != null && query.length() > 0) {
            String filter = query.toUpperCase();
            ArrayList<KeyPair> temp = new ArrayList<KeyPair>();

            // Two header rows open the result. Selected matches are inserted at index 1, between
            // the headers, so the latest selected match comes first; others follow the second
            // header.
            KeyPair addedHeader = new KeyPair();
            addedHeader.second = "目前已加入";
            temp.add(addedHeader);

            KeyPair moreHeader = new KeyPair();
            moreHeader.second = "\n新增更多愛心條碼";
            temp.add(moreHeader);

            for (int i = 0; i < objects.size(); i++) {
                // Entries with a null first are skipped; second must be non-null whenever first
                // is. An entry matching in both fields is added once.
                if (objects.get(i).first != null) {
                    if (objects.get(i).first.contains(filter)) {
                        if (objects.get(i).selected) {
                            // Example: matches A (selected), B (not selected) and C (selected), in
                            // that order, give [header, C, A, second header, B].
                            temp.add(1, objects.get(i));
                        } else {
                            temp.add(objects.get(i));
                        }
                    } else if (objects.get(i).second.contains(filter)) {
                        if (objects.get(i).selected) {
                            temp.add(1, objects.get(i));
                        } else {
                            temp.add(objects.get(i));
                        }
                    }
                }
            }
            // The count includes both header rows, so a query with no matches still gives 2.
            results.count = temp.size();
            results.values = temp;
        } else {
            results.count = objects.size();
            results.values = objects;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {

        try {
            // With an empty query the adapter receives the original list object itself, not a
            // copy.
            adapter.updateItems((List<KeyPair>) results.values);
            adapter.notifyDataSetChanged();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
