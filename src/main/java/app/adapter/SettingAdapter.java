/*
 * Shows SettingLink rows with a Picasso-loaded icon, a title and a "new" badge. Tapping a row
 * builds a parameter map of device uuid, agent and os, then passes serverUrl plus the item's link,
 * with that map, to the OnDataLoadedListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.invoice.task.SettingLink;
import app.prefs.AppHelper;
import app.ui.listener.OnDataLoadedListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import money.com.cwinvoice.R;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {
    public Context context;
    public ArrayList<SettingLink> items;
    public OnDataLoadedListener listener;

    public SettingAdapter(ArrayList<SettingLink> items, Context context) {
        this.context = context;
        this.items = items;

    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_setting_recycler_view, parent, false);
        SettingViewHolder settingViewHolder = new SettingViewHolder(v);

        return settingViewHolder;
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        Picasso.get().load(AppHelper.toAbsoluteUrl(items.get(position).imageUrl)).into(holder.icon);
        // The badge is shown only when badge equals "new" and is removed from layout otherwise.
        // equals is called on badge itself, so a null badge throws here.
        holder.newBadge.setVisibility(items.get(position).badge.equals("new") ? View.VISIBLE : View.GONE);
        holder.title.setText(items.get(position).title);
        // A new click listener is attached on every bind, so a recycled row view acts on the item
        // it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("uuid", AppHelper.getDeviceUuid(context));
                params.put("agent", "cwinvoice/4.92");
                params.put("os", "android");
                // listener is called without a null check, so setListener must be called before
                // any row is tapped.
                listener.onDataLoaded(AppHelper.serverUrl + items.get(position).link, params);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView newBadge;

        public SettingViewHolder(View itemView) {
            super(itemView);

            // find view
            icon = (ImageView) itemView.findViewById(R.id.rl_marker);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
        }
    }

    public void setListener(OnDataLoadedListener listener) {
        this.listener = listener;
    }
}
