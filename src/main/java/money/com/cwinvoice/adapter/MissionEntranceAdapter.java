/*
 * Shows a list of entrance cards, each using one fixed layout with an image chosen only by the
 * item's entrance type. The click listener is copied into each holder when the holder is created,
 * so setOnItemClickListener must be called before rows are built. A tap passes the row's layout
 * position to that listener.
 */
package money.com.cwinvoice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.MissionEntranceItem;

import app.ui.listener.OnItemClickListener;

public class MissionEntranceAdapter extends RecyclerView.Adapter<MissionEntranceAdapter.MissionEntranceViewHolder> {
    public Context context;
    public List<MissionEntranceItem> items;
    public OnItemClickListener listener;
    /**
     * Each value maps to one card image in onBindViewHolder. A value with no case there leaves the
     * row showing whatever image its recycled view last had.
     */
    public enum ENTRANCE_TYPE
    {
        LIMITATION_MISSION,
        ACHIEVEMENT_LIST
    }

    public MissionEntranceAdapter(Context context, List<MissionEntranceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MissionEntranceViewHolder holder, int position) {
        // getItemCount has no such check, so a null list fails there before this line is reached.
        if (items == null || items.size() == 0) return;

        MissionEntranceItem item = items.get(position);
        ENTRANCE_TYPE type = item.getType();

        // A switch on a null enum throws NullPointerException, so every item must carry a type.
        switch (type)
        {
            case LIMITATION_MISSION:
                holder.itemImage.setImageResource(R.drawable.card_limitation);
                break;
            case ACHIEVEMENT_LIST:
                holder.itemImage.setImageResource(R.drawable.card_earnmorepoints);
                break;
        }
    }

    @Override
    public MissionEntranceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_mission_extrance, parent, false);
        MissionEntranceViewHolder holder = new MissionEntranceViewHolder(view);
        holder.background = (ConstraintLayout) view.findViewById(R.id.cl_bg);
        holder.itemImage = (ImageView) view.findViewById(R.id.iv_item);
        // Holders keep the listener that was set at creation. Later calls to
        // setOnItemClickListener do not reach them.
        holder.setClickListener(this.listener);
        return holder;
    }

    public class MissionEntranceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public OnItemClickListener clickListener;
        public ConstraintLayout background;
        public ImageView itemImage;

        public MissionEntranceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // This is the layout position, which may lag adapter changes that are still
                // pending.
                this.clickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
