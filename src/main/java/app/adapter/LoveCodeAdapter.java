/*
 * Shows KeyPair entries in a RecyclerView with two kinds of row: section headers at position 0 and
 * at sectionPosition, and code rows everywhere else. A code row shows second as the name and first
 * as the code, plus an action icon that depends on the selected flag. Filtering goes through a
 * LoveCodeFilter that is built on first request from this adapter and originalItems. updateItems
 * swaps the shown list and recomputes the second header position from the run of selected entries
 * after position 0. Taps on a code row's action icon reach the listener with that row's layout
 * position.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.invoice.KeyPair;
import app.invoice.task.LoveCodeFilter;
import app.ui.listener.OnItemClickListener;

import java.util.List;

import money.com.cwinvoice.R;

public class LoveCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * items is the list currently shown. originalItems is the list given to the constructor and
     * handed to the filter. Both start as the same reference.
     */
    public List<KeyPair> items;
    public List<KeyPair> originalItems;
    public OnItemClickListener listener;
    /**
     * Index of the second header. The default of 1 puts it right after the first header until
     * computeSectionPosition sets another value.
     */
    public int sectionPosition = 1;

    public LoveCodeFilter filter;

    public LoveCodeAdapter(List<KeyPair> items) {
        this.items = items;
        this.originalItems = items;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // These type numbers must match the ones checked in onCreateViewHolder(). Any other value makes onCreateViewHolder() throw.
        if (isFirstPosition(position) || isSectionPosition(position)) {
            // section header
            return 0;
        } else {
            // love code item
            return 1;
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is made once and then reused, so every call returns the same instance, bound
        // to originalItems.
        if (filter == null) {
            filter = new LoveCodeFilter(this, originalItems);
        }
        return filter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is chosen by holder class, which follows the type picked in getItemViewType.
        // Headers show only the second value.
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).name.setText(items.get(position).second);
        } else if (holder instanceof LoveCodeViewHolder) {
            LoveCodeViewHolder loveCodeViewHolder = (LoveCodeViewHolder) holder;
            loveCodeViewHolder.name.setText(items.get(position).second);
            loveCodeViewHolder.code.setText(items.get(position).first);
            boolean isSelected = items.get(position).selected;

            int resImg;
            // The icon is set on every bind because holders are recycled, and a holder could
            // otherwise keep the icon from its previous row.
            if (isSelected) {
                resImg = R.drawable.love_code_delete;
            } else {
                resImg = R.drawable.love_code_plus;
            }
            loveCodeViewHolder.action.setImageResource(resImg);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // holder stays null for any viewType other than 0 or 1, which leads to the exception
        // below.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_love_code, parent, false);
            holder = new LoveCodeViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_love_code_section, parent, false);
            holder = new SectionViewHolder(view);
        }

        if (holder == null) {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    /**
     * Counts consecutive selected entries starting at position 1 and stops at the first unselected
     * one, returning 1 plus that count. For example, [header, selected, selected, unselected]
     * gives 3, so the second header sits at index 3. Lists of size 0 or 1 return 1.
     */
    public int computeSectionPosition() {
        int index = 1;
        for (int position = 1; position < items.size(); position++) {
            KeyPair keyPair = items.get(position);
            if (keyPair.selected) {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    public List<KeyPair> getItems() {
        return items;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public final boolean isFirstPosition(int position) {
        return position == 0;
    }

    public final boolean isSectionPosition(int position) {
        return position == sectionPosition;
    }

    /**
     * items must be assigned before the recompute, since computeSectionPosition reads items.
     * originalItems is left unchanged.
     */
    public void updateItems(List<KeyPair> items) {
        this.items = items;
        setSectionPosition(computeSectionPosition());
    }

    public class LoveCodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView code, name;
        public ImageView action;

        public LoveCodeViewHolder(View itemView) {
            super(itemView);

            code = (TextView) itemView.findViewById(R.id.tv_code);
            name = (TextView) itemView.findViewById(R.id.tv_name);

            action = (ImageView) itemView.findViewById(R.id.iv_action);
            // Only the action icon is clickable, not the whole row.
            action.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public SectionViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
