/*
 * Binds invoice records to list rows showing the date, seller, amount, points, item summary,
 * carrier kind, category icon and a prize badge, and opens InvoiceDetail2Activity when a row is
 * tapped. items and originalItems start as the same list. setItems replaces only items, so
 * getFilter, which builds one ItemFilter from this adapter and originalItems on its first call and
 * then reuses it, keeps filtering the list given to the constructor. Item clicks are routed
 * through a lambda to openDetail. Long clicks go to the optional longClickListener, which each
 * bind copies into the holder.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.feature.ThemeManager;
import app.invoice.AdInfo;
import app.invoice.task.ItemFilter;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.ui.listener.OnItemClickListener;
import app.ui.listener.OnItemLongClickListener;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.InvoiceDetail2Activity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.bean.Item;

/**
 * This is responsible for rendering the single item in the RecyclerView.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> implements Filterable {
    /**
     * items is what is displayed; originalItems keeps the constructor's list as the filter source.
     */
    public List<Item> items, originalItems;
    public Context context;
    public ItemFilter filter;
    public OnItemLongClickListener longClickListener;

    public InvoiceAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
        this.originalItems = items;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_invoice_list, parent, false); // create a new view
        InvoiceViewHolder viewHolder = new InvoiceViewHolder(itemView);

        // 找到item中的UI元件
        viewHolder.iconView = (ImageView) itemView.findViewById(R.id.iv_category);
        viewHolder.dateText = (TextView) itemView.findViewById(R.id.tv_date);
        viewHolder.pointText = (TextView) itemView.findViewById(R.id.tv_point);
        viewHolder.sellerText = (TextView) itemView.findViewById(R.id.tv_seller);
        viewHolder.priceText = (TextView) itemView.findViewById(R.id.tv_price);
        viewHolder.itemText = (TextView) itemView.findViewById(R.id.tv_item);
        viewHolder.carrierText = (TextView) itemView.findViewById(R.id.tv_carrier);
        viewHolder.resultCard = (CardView) itemView.findViewById(R.id.cv_result);
        viewHolder.resultText = (TextView) itemView.findViewById(R.id.tv_result);
        viewHolder.divider = itemView.findViewById(R.id.v_red);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final InvoiceViewHolder viewHolder, final int position) {
        Item item = items.get(position);
        List<AdInfo> infos = item.getDetailList();
        // The type text must be numeric, or parseInt throws NumberFormatException.
        int type = Integer.parseInt(item.getType());
        // && binds tighter than ||, so a row is a winner when type is 1–8 or above 11 and the
        // invoice is not donated: type 5 or 12 shows the badge, while 0, 9, 10 and 11 do not.
        if ((type < 9 && type > 0 || type > 11) && !item.getDonateMark().equals("1")) {
            viewHolder.resultCard.setVisibility(View.VISIBLE);
            viewHolder.resultText.setText(AppHelper.getPrizeName(type));
            viewHolder.itemView.setBackgroundColor(getStatusColor()); //依據目前主題改變狀態顏色
        } else {
            viewHolder.resultCard.setVisibility(View.INVISIBLE); //非得獎發票
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
        }
        // 交易項目: 若隨機碼為****，則改為顯示item.getRemark()
        if (item.getRandom_num().equals("****")) {
            viewHolder.itemText.setText(AppHelper.isBlankOrDefault(item.getRemark())
                    ? "沒有備註" : item.getRemark());
        } else {
            // Joins the detail keys with "、" and drops the trailing separator: keys A and B build
            // "A、B、", which becomes "A、B".
            if (infos.size() != 0) {
                String desc = "";
                for (AdInfo result : infos) desc = desc + result.key + "、";
                desc = desc.substring(0, desc.length() - 1);
                viewHolder.itemText.setText(desc);
            } else viewHolder.itemText.setText(AppUtil.getFirstDescription(item));
        }
        // A carrier invoice needs both a non-empty carrier type and a random number of "0000". A
        // donation mark then replaces the carrier label.
        if (!item.getCarrierType().equals("") && (item.getRandom_num().equals("0000"))) {
            viewHolder.carrierText.setText("載具");
            viewHolder.sellerText.setText(item.getSellerName());
            if (item.getDonateMark().equals("1")) {
                viewHolder.carrierText.setText("發票已捐贈");
            }
        } else {
            // Non-carrier invoices split into manual ones marked "****", whose remark is shown as
            // the seller, and paper ones, which show the seller name.
            if (item.getRandom_num().equals("****")) {
                viewHolder.carrierText.setText("傳統");
                viewHolder.sellerText.setText(item.getRemark());
            } else {
                viewHolder.carrierText.setText("紙本");
                viewHolder.sellerText.setText(item.getSellerName());
            }
        }
        // Must parse as an integer; a negative point value is shown as +0.
        int point = Integer.parseInt(item.getPoint()); //獲取點數
        viewHolder.pointText.setText("+" + (point > 0 ? point : 0)); //顯示點數
        //設置日期
        viewHolder.dateText.setText((item.getDate().substring(4, 6))
                + "/" + (item.getDate().substring(6, 8)));
        viewHolder.priceText.setText(AppUtil.formatAmount(item.getMoney()) + "元"); //設置價格
        // The divider flags new invoices only when isNew is exactly 1.
        viewHolder.divider.setVisibility(item.getIsNew() == 1 ? View.VISIBLE : View.INVISIBLE);
        // Set on every bind, so the holder's clickListener is never null by the time the row can
        // be tapped.
        viewHolder.setClickListener((view, pos) -> openDetail(viewHolder, view, pos));
        //判斷發票種類，並依據不同種類設置對應圖片
        if (item.getDonateMark().equals("1")) {
            // A donated invoice always gets the donation icon, whatever its category.
            viewHolder.iconView.setImageResource(R.drawable.icon_invoice_class_8); //已捐贈
        } else {
            viewHolder.iconView.setImageResource(iconForCategory(item.getCategory()));
        }
        // May be null; onLongClick then reports the long press as not handled.
        viewHolder.setLongClickListener(this.longClickListener);
    }

    private void openDetail(InvoiceViewHolder viewHolder, View view, int pos) {
        // Receives the invoice itself plus the carrier label already shown in the row.
        Intent intent = new Intent(context, InvoiceDetail2Activity.class); //建立Intent
        // Reads items at the clicked layout position, so it reflects the list currently displayed.
        intent.putExtra("data", items.get(pos)); // Pass the object to the InvoiceDetail2Activity
        intent.putExtra("carrier", viewHolder.carrierText.getText().toString());
        // From MainActivity the detail screen is started for a result with request code 333, so
        // MainActivity's onActivityResult receives it. Any other context just starts it.
        if (context instanceof MainActivity) {
            ((MainActivity) context).startActivityForResult(intent, 333);
        } else {
            context.startActivity(intent);
        }
    }

    public void setItems(List<Item> items) {
        // Only swaps the reference; the caller must notify the adapter for rows to redraw.
        this.items = items;
    }

    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() { //Return a filter that can be used to constrain data with a filtering pattern.
        // Created lazily once and reused; later setItems calls do not rebuild it.
        if (filter == null) filter = new ItemFilter(this, originalItems);
        return filter;
    }

    public List<Item> getItems() {
        return items;
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView iconView;
        public TextView dateText, pointText, sellerText, priceText, itemText,
                carrierText, resultText;
        public CardView resultCard;
        public OnItemClickListener clickListener;
        public OnItemLongClickListener longClickListener;
        public View divider;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setLongClickListener(OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false when no listener is set, so the long press is not consumed.
            return longClickListener != null && longClickListener.onItemLongClick(view, getLayoutPosition());
        }
    }

    /**
     * Winning rows take one of four fixed tints chosen by ThemeManager.themeIndex 0–3. Any other
     * index falls back to white, like non-winning rows.
     */
    public final int getStatusColor() {
        String hex;
        switch (ThemeManager.themeIndex) {
            case 0:
                hex = "#e5f3ff"; break;
            case 1:
                hex = "#ffefef"; break;
            case 2:
                hex = "#dcf3f0"; break;
            case 3:
                hex = "#f7e7ff"; break;
            default:
                return Color.WHITE;
        }
        return Color.parseColor(hex);
    }

    /**
     * Categories 1–5 and 7 have their own icons. Every other value, including 0 and 6, gets the
     * generic "other" icon.
     */
    public final int iconForCategory(int category) {
        switch (category) {
            case 1:
                return R.drawable.food;
            case 2:
                return R.drawable.cloth;
            case 3:
                return R.drawable.house;
            case 4:
                return R.drawable.car;
            case 5:
                return R.drawable.book;
            case 7:
                return R.drawable.shop;
            default:
                return R.drawable.other;
        }
    }
}
