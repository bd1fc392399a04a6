/*
 * Lists FriendInfo entries in a RecyclerView. Each row shows an avatar loaded by Glide from the
 * absolute picture URL with a theme-based placeholder, the display name, the formatted creation
 * time, and points text in the theme's primary colour. Click and long-click on the whole row go to
 * listeners that are copied into each holder at bind time. The last row hides its bottom divider.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feature.ThemeManager;
import app.invoice.FriendInfo;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.ui.listener.OnItemClickListener;
import app.ui.listener.OnItemLongClickListener;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.view.AvatarView;

public class RefereeAdapter extends RecyclerView.Adapter<RefereeAdapter.RefereeViewHolder> {

    public Context context;
    public List<FriendInfo> items;
    public OnItemClickListener listener;
    public OnItemLongClickListener longListener;

    public RefereeAdapter(Context context, List<FriendInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RefereeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_referee, parent, false);
        RefereeViewHolder holder = new RefereeViewHolder(view);

        // These views are looked up here rather than in the holder constructor. The point colour
        // is set once per holder because it depends only on the theme.
        holder.avatar = (AvatarView) view.findViewById(R.id.rl_marker);
        holder.name = (TextView) view.findViewById(R.id.tv_name);
        holder.date = (TextView) view.findViewById(R.id.tv_date);
        holder.point = (TextView) view.findViewById(R.id.tv_point);
        holder.point.setTextColor(androidx.core.content.ContextCompat.getColor(context, ThemeManager.themePrimaryRes));

        return holder;
    }

    @Override
    public void onBindViewHolder(RefereeViewHolder holder, int position) {
        int src;
        // default catches index 0 and every other value, including negative theme indexes, so
        // those all get the blue placeholder.
        switch (ThemeManager.themeIndex) {
            case 0:
            default:
                src = R.drawable.icon_default_avatar_blue;
                break;
            case 1:
                src = R.drawable.icon_default_avatar_pink;
                break;
            case 2:
                src = R.drawable.icon_default_avatar_green;
                break;
        }
        com.bumptech.glide.Glide.with(context)
                .load(AppHelper.toAbsoluteUrl(items.get(position).getPictureUrl()))
                .placeholder(src)
                .into(holder.avatar);
        // getCreatedAt is treated as seconds and converted to milliseconds for the formatter, so
        // 1,700,000,000 becomes 1,700,000,000,000. The L suffix keeps the multiplication in long
        // arithmetic.
        long unixTime = items.get(position).getCreatedAt() * 1000L;
        holder.name.setText(items.get(position).getDisplayName());
        holder.date.setText(AppUtil.formatTimestamp(unixTime, "yyyy-MM-dd HH:mm"));
        holder.point.setText(items.get(position).getPointUser());
        // Listeners are reassigned on every bind, so a holder picks up listeners set on the
        // adapter after the holder was created.
        holder.setListener(listener);
        holder.setLongListener(longListener);

        // The divider is shown again for non-last rows because a recycled holder may have had it
        // hidden.
        if (position == getItemCount() - 1) {
            holder.hideDivider();
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

    }

    public class RefereeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public AvatarView avatar;
        public TextView name, date, point;
        public View divider;

        public OnItemClickListener listener;
        public OnItemLongClickListener longListener;

        public RefereeViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider_bottom);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public final void hideDivider() {
            divider.setVisibility(View.INVISIBLE);
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public void setLongListener(OnItemLongClickListener longListener) {
            this.longListener = longListener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longListener != null) {
                // Returns the listener's result. With no listener it returns false, so the
                // long-click is not consumed.
                return longListener.onItemLongClick(v, getLayoutPosition());
            }
            return false;
        }
    }
}
