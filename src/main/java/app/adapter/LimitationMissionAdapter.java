/*
 * Shows limited-time missions as cards. Each card gets a Glide-loaded image, a marker driven by
 * is_attended, its total_times count, and a set of overlays and a month/day range that depend on
 * status. Clicks are caught by the view holder and passed to the OnItemClickListener that the
 * adapter hands to each holder when it is created, so setListener has to be called before the
 * RecyclerView creates holders. Binding sets the visibility of every view that some status
 * changes, because a recycled card keeps whatever the previous item left.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.invoice.LimitationMissionItem;
import app.ui.listener.OnItemClickListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.R;

/**
 * Binds each LimitationMissionItem to a card_limitation_mission card. The list is kept by
 * reference, not copied, so later edits to it change what is shown.
 */
public class LimitationMissionAdapter extends RecyclerView.Adapter<LimitationMissionAdapter.MissionViewHolder> {

    /**
     * Used both to inflate cards and as Glide's context.
     */
    public Context context;
    public List<LimitationMissionItem> items;
    /**
     * Null until setListener is called. It is copied into each holder as the holder is created.
     */
    public OnItemClickListener listener;

    public LimitationMissionAdapter(Context context, List<LimitationMissionItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the card gets the parent's
        // layout params but is not added to it here.
        View view = LayoutInflater.from(context).inflate(R.layout.card_limitation_mission, parent, false);
        MissionViewHolder holder = new MissionViewHolder(view);
        // The listener is passed on only when a holder is created, so holders made before
        // setListener keep the old listener.
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(MissionViewHolder holder, int position) {
        // RecyclerView passes a position from 0 to getItemCount() minus 1.
        LimitationMissionItem item = items.get(position);
        // Disk caching is off, and card_event_notyet shows until the image has loaded.
        com.bumptech.glide.Glide.with(context)
                .load(item.img)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.card_event_notyet)
                .into(holder.image);

        // add new sign
        if (item.is_attended == 0) {
            // Only is_attended == 0 shows the marker. Any other value hides it, which also clears
            // it on a recycled card.
            holder.firstBackground.setVisibility(View.VISIBLE);
        } else {
            holder.firstBackground.setVisibility(View.GONE);
        }

        // Set before the switch so the count is right for every status, including the default
        // branch, which does not set it.
        holder.times.setText(String.valueOf(item.total_times));

        // Status 0 and 1 both show the link and the date range. Status 0 also shows the
        // coming-soon overlay and hides the total. Any other status hides the date label.
        holder.activityTime.setVisibility(View.VISIBLE);
        // activityTime is made visible just above because only the default branch hides it, and a
        // recycled card may still carry that hidden state.
        switch (item.status) {
            case 0:
                // INVISIBLE keeps the space the total takes up, while the coming-soon overlay is
                // removed from layout with GONE whenever it is not shown.
                holder.totalBackground.setVisibility(View.INVISIBLE);
                holder.link.setVisibility(View.VISIBLE);
                holder.comingSoonBackground.setVisibility(View.VISIBLE);

                String startMonth, endMonth;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                Calendar calendar = Calendar.getInstance();
                // start_at and end_at are seconds, and times 1000 they become the milliseconds
                // Calendar takes (90 becomes 90000). The date is formatted as month/day in the
                // default locale and time zone.
                calendar.setTimeInMillis(item.start_at * 1000L);
                startMonth = sdf.format(calendar.getTime());
                calendar.setTimeInMillis(item.end_at * 1000L);
                endMonth = sdf.format(calendar.getTime());
                // The label is the fixed prefix followed by the two zero-padded month/day values
                // joined by a hyphen.
                holder.activityTime.setText(String.format("活動時間:%s-%s", startMonth, endMonth));
                holder.times.setText(String.valueOf(item.total_times));
                break;
            case 1:
                // Status 1 is the only status that shows the total block.
                holder.totalBackground.setVisibility(View.VISIBLE);
                holder.link.setVisibility(View.VISIBLE);
                holder.comingSoonBackground.setVisibility(View.GONE);

                SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");
                Calendar calendar2 = Calendar.getInstance();
                // The 1000L makes the product a long, so a large seconds value cannot overflow:
                // 2,000,000,000 times 1000 is too big for an int but fits a long.
                calendar2.setTimeInMillis(item.start_at * 1000L);
                startMonth = sdf2.format(calendar2.getTime());
                calendar2.setTimeInMillis(item.end_at * 1000L);
                endMonth = sdf2.format(calendar2.getTime());
                holder.activityTime.setText(String.format("活動時間:%s-%s", startMonth, endMonth));
                holder.times.setText(String.valueOf(item.total_times));
                break;
            default:
                // Any other status, such as 2, hides both the total and the date label but still
                // shows the link.
                holder.totalBackground.setVisibility(View.INVISIBLE);
                holder.link.setVisibility(View.VISIBLE);
                holder.activityTime.setVisibility(View.INVISIBLE);
                holder.comingSoonBackground.setVisibility(View.GONE);
                break;
        }

        // link
        SpannableString content = new SpannableString(holder.link.getText());
        // The underline is rebuilt from the link's current text on every bind and covers its full
        // length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        holder.link.setText(content);
    }

    public void setListener(OnItemClickListener listener) {
        // Call this before the adapter is attached to its RecyclerView so every holder receives
        // the listener.
        this.listener = listener;
    }

    /**
     * Looks up every card view once. A click anywhere on the card goes to the listener along with
     * the value from getLayoutPosition().
     */
    public class MissionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ConstraintLayout background;
        public ConstraintLayout imageContainer;
        public ImageView image;
        public ConstraintLayout totalBackground;
        public TextView total;
        public TextView times;
        public TextView unit;
        public ConstraintLayout firstBackground;
        public TextView first;
        public ConstraintLayout comingSoonBackground;
        public TextView comingSoonText;
        public ConstraintLayout bottomBackground;
        public TextView activityTime;
        public TextView link;

        /**
         * Set by the adapter right after construction. It is null when the adapter had no
         * listener.
         */
        public OnItemClickListener listener;

        public MissionViewHolder(View itemView) {
            super(itemView);
            // The casts require each id in card_limitation_mission to be that view type, or
            // constructing the holder throws ClassCastException.
            background = (ConstraintLayout) itemView.findViewById(R.id.cl_bg);
            imageContainer = (ConstraintLayout) itemView.findViewById(R.id.cl_img);
            image = (ImageView) itemView.findViewById(R.id.iv_item);
            totalBackground = (ConstraintLayout) itemView.findViewById(R.id.cl_total_bg);
            total = (TextView) itemView.findViewById(R.id.tv_total);
            times = (TextView) itemView.findViewById(R.id.tv_total_times);
            unit = (TextView) itemView.findViewById(R.id.tv_total_unit);
            firstBackground = (ConstraintLayout) itemView.findViewById(R.id.cl_first_bg);
            first = (TextView) itemView.findViewById(R.id.tv_first);
            comingSoonBackground = (ConstraintLayout) itemView.findViewById(R.id.cl_coming_soon);
            comingSoonText = (TextView) itemView.findViewById(R.id.tv_coming_soon);
            bottomBackground = (ConstraintLayout) itemView.findViewById(R.id.cl_bottom);
            activityTime = (TextView) itemView.findViewById(R.id.tv_act_time);
            link = (TextView) itemView.findViewById(R.id.tv_link);

            // The whole card is the click target, so taps on the image, the texts or the link all
            // report the same position.
            itemView.setOnClickListener(this);
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored.
            if (listener != null) {
                // getLayoutPosition gives the position as currently laid out, which can differ
                // from the adapter position while an update is pending.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }
}
