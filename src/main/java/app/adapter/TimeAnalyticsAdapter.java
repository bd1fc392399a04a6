/*
 * Lists DateValue entries as rows of display date, count and total, recycling row views through a
 * holder kept in each view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.invoice.DateValue;

import java.util.List;

import money.com.cwinvoice.R;

public class TimeAnalyticsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<DateValue> items;

    public TimeAnalyticsAdapter(Context context, List<DateValue> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the DateValue.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeAnalyticsViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_time_analytics_detail, parent, false);
            holder = new TimeAnalyticsViewHolder();

            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.times = (TextView) convertView.findViewById(R.id.tv_times);
            holder.total = (TextView) convertView.findViewById(R.id.tv_total);

            convertView.setTag(holder);
        }
        // The tag is read back for both new and recycled views, so the binding below is the same
        // for each.
        holder = (TimeAnalyticsViewHolder) convertView.getTag();
        holder.date.setText(items.get(position).getDisplayDate());
        // Both numbers are concatenated into strings with a unit suffix, for example count 3
        // becomes "3 次". The resulting text goes to setText(CharSequence), not to the resource-id
        // overload.
        holder.times.setText(items.get(position).count + " 次");
        holder.total.setText(items.get(position).total + "元");
        return convertView;
    }

    public static class TimeAnalyticsViewHolder {
        public TextView date, times, total;
    }
}
