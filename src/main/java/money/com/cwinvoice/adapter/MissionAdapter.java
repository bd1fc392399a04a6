/*
 * Binds mission items into RecyclerView rows, showing a title, an icon, points and a completion
 * state worked out from two numeric string fields of each item. onCreateViewHolder picks one of
 * two layouts from showNewStyle and copies the current listener into each holder. Both therefore
 * need to be set before the RecyclerView creates its first rows. onBindViewHolder then fills the
 * cached views. Because holders are recycled, each branch sets every visibility and color it
 * relies on. missionType chooses the point icon, whether the title image is tinted, and how a
 * finished mission looks.
 */
package money.com.cwinvoice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import app.feature.ThemeManager;
import app.invoice.MissionItem;
import app.ui.listener.OnItemClickListener;

import java.util.ArrayList;

import money.com.cwinvoice.R;

public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.MissionViewHolder> {
    public Context context;
    public ArrayList<MissionItem> missions;
    /**
     * Read in both onCreateViewHolder and onBindViewHolder. Changing it after rows exist leaves
     * older holders on the other layout, and a holder built while it was false has a null
     * subTitleText.
     */
    public boolean showNewStyle = false;
    public MISSION_TYPE missionType;
    public OnItemClickListener listener;

    public enum MISSION_TYPE {
        DAILY,
        DIAMOND,
        LIFE
    }

    public MissionAdapter(ArrayList<MissionItem> missions, Context context, MISSION_TYPE missionType) {
        this.missions = missions;
        this.context = context;
        this.missionType = missionType;
    }

    @Override
    public int getItemCount() {
        // The constructor's list must be non-null, because size() is called on it here without a
        // check.
        return missions.size();
    }

    @Override
    public void onBindViewHolder(final MissionViewHolder holder, int position) {
        if (missions == null || missions.size() == 0) return;

        int target = Integer.parseInt(missions.get(position).getPersonUseTimes());
        // A mission is done only when the per-person target is positive and the used count reaches
        // it. For example, a target of "3" with a used count of "3" or "4" is done, a used count
        // of "2" is not, and a target of "0" is never done. Both strings must parse as integers,
        // or Integer.parseInt throws NumberFormatException.
        final boolean done = target <= Integer.parseInt(missions.get(position).getUsedTimes()) && target > 0;
        holder.titleText.setText(missions.get(position).getTitle());
        holder.pointText.setText("+" + missions.get(position).getPoint());
        holder.pointImage.setImageResource(missionType == MISSION_TYPE.DIAMOND ? R.drawable.icon_diamond : R.drawable.icon_point);
        holder.goCard.setCardElevation(0);
        if (showNewStyle) {
            holder.subTitleText.setText(missions.get(position).commit);
        }
        if (missionType == MISSION_TYPE.DAILY) {
            // The tint is read from the theme's selected-tab color on every bind, and the Glide
            // callback below captures it.
            final int tint = ContextCompat.getColor(context, ThemeManager.tabSelectedRes);
            Glide.with(this.context).load(missions.get(position).getImgLight())
                    .asBitmap()
                    .into(new BitmapImageViewTarget(holder.titleImage) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            // mutate gives this drawable its own state, so the tint applied below
                            // stays on this drawable only.
                            Drawable mutateDrawable = new BitmapDrawable(bitmap).mutate();
                            Drawable drawable2 = DrawableCompat.wrap(mutateDrawable);
                            // Lollipop and later use the drawable's tint. Older versions get a
                            // MULTIPLY color filter with the same color instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawable2.setTint(tint);
                            } else {
                                drawable2.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
                            }
                            drawable2.invalidateSelf();
                            holder.titleImage.setImageDrawable(drawable2);
                        }

                    });

        } else {
            Glide.with(this.context).load(missions.get(position).getImgLight()).into(holder.titleImage);
        }

        // For LIFE missions, a finished row hides the action card and shows doneText. Other types
        // keep the card but restyle it as completed. The not-done branch turns both views back on,
        // since a recycled holder may carry state from an earlier row.
        if (done) {
            if (missionType != MISSION_TYPE.LIFE) {
                holder.goCard.setCardBackgroundColor(Color.parseColor("#c1c1c1"));
                holder.goText.setTextColor(Color.parseColor("#979797"));
                holder.goText.setText("已完成");
                holder.doneText.setVisibility(View.GONE);
            } else {
                holder.doneText.setVisibility(View.VISIBLE);
                holder.goCard.setVisibility(View.GONE);
            }
        } else {
            holder.doneText.setVisibility(View.GONE);
            holder.goCard.setVisibility(View.VISIBLE);
            holder.goCard.setCardBackgroundColor(Color.parseColor("#D4E5FF"));
            holder.goText.setTextColor(Color.parseColor("#173c76"));
            holder.goText.setText("去完成");
        }
    }

    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Only the new-style layout is searched for tv_subTitle below. Holders built from the
        // other layout keep subTitleText null.
        View view = showNewStyle? LayoutInflater.from(context).inflate(R.layout.item_113mission, viewGroup, false):LayoutInflater.from(context).inflate(R.layout.item_mission, viewGroup, false);
        MissionViewHolder holder = new MissionViewHolder(view);
        holder.titleImage = (ImageView) view.findViewById(R.id.iv_title);
        holder.pointImage = (ImageView) view.findViewById(R.id.iv_point);
        holder.titleText = (TextView) view.findViewById(R.id.tv_title);
        holder.pointText = (TextView) view.findViewById(R.id.tv_point);
        holder.goCard = (CardView) view.findViewById(R.id.cv_go);
        holder.goText = (TextView) view.findViewById(R.id.tv_go);
        holder.doneText = (TextView) view.findViewById(R.id.tv_done);
        if (showNewStyle){
            holder.subTitleText = (TextView) view.findViewById(R.id.tv_subTitle);
        }
        // The listener is copied at creation time. Holders that already exist keep the one they
        // received, even after setOnItemClickListener is called again.
        holder.setClickListener(this.listener);
        return holder;
    }

    /**
     * Caches the row's views and uses the whole row as the click target.
     */
    public class MissionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView titleImage;
        public ImageView pointImage;
        public TextView titleText, subTitleText;
        public TextView pointText;
        public CardView goCard;
        public TextView goText;
        public TextView doneText;
        public OnItemClickListener clickListener;
        public MissionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getLayoutPosition gives the position in the latest layout, which can differ from
                // the adapter position while updates are pending.
                this.clickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    /**
     * Only affects holders created after this call; see onCreateViewHolder.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
