/*
 * Lists events as cards showing an image loaded by Glide from each item's imgUrl, with a fixed
 * "立即開始" button over it. onCreateViewHolder looks up the views once per holder. onBindViewHolder
 * resets the button background, its text and the card elevation on every bind, then installs a
 * click handler that forwards the bound index to the listener set through setListener.
 */
package app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listener.OnItemClickListener;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.model.EventItem;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
    public ArrayList<EventItem> events;
    public OnItemClickListener listener;
    public Context context;

    public EventAdapter(ArrayList<EventItem> items, Context context) {
        this.events = items;
        this.context = context;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflates with the adapter's context and attaches to parent only for layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_event_list, parent, false);
        EventViewHolder viewHolder = new EventViewHolder(itemView);
        viewHolder.imageView = (ImageView) itemView.findViewById(R.id.iv_bg);
        viewHolder.goText = (TextView) itemView.findViewById(R.id.tv_go);
        viewHolder.goBackground = itemView.findViewById(R.id.v_goBg);
        viewHolder.cardView = (CardView) itemView.findViewById(R.id.cv);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder viewHolder, final int i) {
        EventItem item = events.get(i);
        viewHolder.goBackground.setBackgroundResource(R.drawable.event_list_black_button);
        viewHolder.goText.setText("立即開始");
        // View.setElevation exists only from API 21, hence the version check; the elevation is set
        // to 0 so the card shows no shadow.
        if (Build.VERSION.SDK_INT >= 21) viewHolder.cardView.setElevation(0);
        // Glide loads the image asynchronously into the recycled ImageView for this row.
        com.bumptech.glide.Glide.with(context).load(item.imgUrl).into(viewHolder.imageView);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the index captured at bind time, not a position looked up at click time.
                // listener is read only when tapped, so setListener may come after binding but
                // must come before any click.
                listener.onItemClick(view, i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View goBackground;
        public TextView goText;
        public CardView cardView;

        public EventViewHolder(View itemView) {
            super(itemView);
        }
    }
}
