/*
 * Fills a list with RssItem rows showing title, content and pubDate, plus an arrow marker that
 * appears only when the item's link contains a colon. Row views are recycled through convertView,
 * with a NewsViewHolder stored as the view's tag. The marker image is chosen from
 * ThemeManager.themeIndex only when a row view is first inflated.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.feature.ThemeManager;
import app.invoice.RssItem;
import app.prefs.AppUtil;

import androidx.core.content.ContextCompat;

import java.util.List;

import money.com.cwinvoice.R;

public class NewsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<RssItem> items;

    public NewsAdapter(Context context, List<RssItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the RssItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_news, parent, false);
            holder = new NewsViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.marker = (ImageView) convertView.findViewById(R.id.rl_marker);
            // Theme indexes 0 to 2 use fixed drawables, while -3 to -5 tint the pink arrow with
            // themeAccentRes. Any other index keeps the layout's own image. Recycled views keep
            // the image chosen here, even if the theme changes later.
            switch (ThemeManager.themeIndex) {
                case 0:
                    holder.marker.setImageResource(R.drawable.arrow_right_blue);
                    break;
                case 1:
                    holder.marker.setImageResource(R.drawable.arrow_right_pink);
                    break;
                case 2:
                    holder.marker.setImageResource(R.drawable.arrow_right_green);
                    break;
                case -3:
                case -4:
                case -5:
                    holder.marker.setImageDrawable(
                            AppUtil.tintDrawable(
                                    convertView.getContext(),
                                    R.drawable.arrow_right_pink,
                                    ContextCompat.getColor(convertView.getContext(), ThemeManager.themeAccentRes)
                            )
                    );
                    break;
            }
            convertView.setTag(holder);
        }
        // The tag is read back for both fresh and recycled views, so the binding below is the same
        // for each.
        holder = (NewsViewHolder) convertView.getTag();
        holder.content.setText(items.get(position).content);
        holder.title.setText(items.get(position).title);
        holder.date.setText(items.get(position).pubDate);
        // Both branches set visibility because a recycled view may still carry the previous row's
        // state. INVISIBLE keeps the marker's space, so rows line up whether or not an entry has a
        // link.
        if (items.get(position).link != null && items.get(position).link.contains(":")) {
            // 含有連結
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public static class NewsViewHolder {
        public TextView title, content, date;
        public ImageView marker;
    }
}
