/*
 * Shows carrier entries as shadowed cards of cover image plus name and reports taps to one shared
 * OnItemClickListener. The constructor stores the screen density in a static field, because the
 * static nested view holder uses it for its shadow depth and has no adapter instance to read from.
 * The listener set with setOnItemClickListener is copied into each holder on every bind, so a
 * listener set after rows exist reaches them on their next bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import app.prefs.DensityUtil;
import app.ui.listener.OnItemClickListener;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.CarrierItem;

/**
 * This is responsible for rendering the single item in the RecyclerView.
 */
public class CarrierAdapter extends RecyclerView.Adapter<CarrierAdapter.CarrierViewHolder> {
    public List<CarrierItem> carriers;
    public OnItemClickListener clickListener;
    /**
     * Static, so the most recently constructed adapter's density applies to all holders created
     * afterwards.
     */
    public static float density = 1;

    public CarrierAdapter(Context context, List<CarrierItem> carriers) {
        CarrierAdapter.density = DensityUtil.getDensity(context);
        this.carriers = carriers;
    }

    @Override
    public CarrierViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The same layout is inflated whatever viewType getItemViewType returned.
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_carrier_icash, parent, false);
        return new CarrierViewHolder(root);
    }

    @Override
    public void onBindViewHolder(CarrierViewHolder holder, int position) {
        holder.nameText.setText(carriers.get(position).getCarrierName());
        holder.iconView.setImageResource(carriers.get(position).getCarrierCoverResId(false));
        // Re-applied on every bind so recycled holders carry the current listener.
        holder.setClickListener(clickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from each carrier item, which keeps differing items in separate
        // recycle pools even though they share one layout.
        return carriers.get(position).getViewTypeId();
    }

    @Override
    public int getItemCount() {
        return this.carriers.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setCarriers(List<CarrierItem> carriers) {
        // Only swaps the reference; the displayed rows change once the caller notifies the
        // adapter.
        this.carriers = carriers;
    }

    public static class CarrierViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public OnItemClickListener clickListener;
        public final ImageView iconView;
        public final TextView nameText;

        /**
         * Both shadow values are density * 0.5, so on a density-2 screen the card sits 1 pixel
         * higher.
         */
        public CarrierViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ViewCompat.setTranslationZ(itemView, density * 0.5f); //設置陰影; API21才有elevation
            ViewCompat.setElevation(itemView, density * 0.5f); //設置陰影; API21才有translationZ

            iconView = (ImageView) itemView.findViewById(R.id.iv_cover);
            nameText = (TextView) itemView.findViewById(R.id.tv_carrier_name);
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition reports the row as currently laid out. clickListener must have
            // been set by a bind before any tap, or this call throws.
            clickListener.onItemClick(view, getLayoutPosition()); //傳遞Click的項目
        }
    }
}
