/*
 * Renders a ranked bar list of spending, either per seller (SellerStat) or per item category
 * (ItemCategory), and opens AnalysisDetailActivity for the tapped row. Each constructor fills only
 * one of the two lists, and categoryMode, set only by the three-argument constructor, decides
 * which one every later call reads. Before rows are bound, callers feed in maxValue, percentMode
 * and the two labels through the setters; onBindViewHolder scales each bar against maxValue and
 * passes the labels to the detail screen as the "odd" and "even" extras. Seller rows take their
 * colour and bar style from the row position, and category rows take theirs from the category
 * itself.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.invoice.SellerStat;
import app.invoice.task.ItemCategory;
import app.prefs.AppHelper;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.AnalysisDetailActivity;

public class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.AnalysisViewHolder> {
    /**
     * Filled only by the seller constructor; it stays null in category mode.
     */
    public ArrayList<SellerStat> items;
    /**
     * Filled only by the category constructor; it stays null in seller mode.
     */
    public ArrayList<ItemCategory> categories;
    public String oddValue, evenValue; //傳遞給DetailActivity
    /**
     * Reference value for every bar; a row whose value equals it fills 100/1.1 ≈ 90 of the
     * progress scale.
     */
    public int maxValue;
    /**
     * percentMode chooses counts over amounts for seller rows only; category rows ignore it.
     */
    public boolean percentMode = false, categoryMode = false;
    public Context context;

    /**
     * Seller mode: categoryMode keeps its default false, so getItemCount and onBindViewHolder read
     * items.
     */
    public AnalysisAdapter(Activity context, ArrayList<SellerStat> items) {

        this.context = context;
        this.items = items;
    }

    public AnalysisAdapter(Activity context, ArrayList<ItemCategory> categories, boolean isCategoryMode) {
        this.context = context;
        this.categories = categories;
        this.categoryMode = isCategoryMode;

    }

    @Override
    public AnalysisViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_analysis_list_item, parent, false); //建立View
        AnalysisViewHolder viewHolder = new AnalysisViewHolder(itemView); //建立ViewHolder

        //找到View中的UI元件
        viewHolder.iconView = itemView.findViewById(R.id.av_icon);
        viewHolder.iconText = (TextView) itemView.findViewById(R.id.tv_icon);
        viewHolder.nameText = (TextView) itemView.findViewById(R.id.tv_name);
        viewHolder.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        viewHolder.priceText = (TextView) itemView.findViewById(R.id.tv_price);
        return viewHolder;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setPercentMode(boolean isPercentMode) {
        this.percentMode = isPercentMode;
    }

    public void setLabels(String oddDate, String evenDate) {
        this.evenValue = evenDate;
        this.oddValue = oddDate;
    }

    @Override
    public int getItemCount() {
        // Reads the list that belongs to the mode, since the other list is null.
        return categoryMode ? categories.size() : items.size();
    }

    // 依位置循環取得長條圖顏色
    public final int getBarColor(int position) {
        int colorId;
        switch (position % 7) {
            case 0:
                colorId = R.color.analytics_location_barchart_1;
                break;
            case 1:
                colorId = R.color.analytics_location_barchart_2;
                break;
            case 2:
                colorId = R.color.analytics_location_barchart_3;
                break;
            case 3:
                colorId = R.color.analytics_location_barchart_4;
                break;
            case 4:
                colorId = R.color.analytics_location_barchart_5;
                break;
            case 5:
                colorId = R.color.analytics_location_barchart_6;
                break;
            case 6:
                colorId = R.color.analytics_location_barchart_7;
                break;
            default:
                return -1;
        }
        return ContextCompat.getColor(context, colorId);
    }

    // 依位置循環取得進度條樣式
    public final int getProgressDrawableId(int position) {
        // Same seven-step cycle as getBarColor, so a row's icon circle and bar share a colour
        // index: position 7 wraps to 0 and falls into the default, which is the first style.
        switch (position % 7) {
            case 1:
                return R.drawable.progress_bar_color_2;
            case 2:
                return R.drawable.progress_bar_color_3;
            case 3:
                return R.drawable.progress_bar_color_4;
            case 4:
                return R.drawable.progress_bar_color_5;
            case 5:
                return R.drawable.progress_bar_color_6;
            case 6:
                return R.drawable.progress_bar_color_7;
            default:
                return R.drawable.progress_bar_color_1;
        }
    }

    @Override
    public void onBindViewHolder(final AnalysisViewHolder viewHolder, final int position) {
        if (!categoryMode) {
            final SellerStat item = items.get(position);
            GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setCornerRadius(60);
            gradientDrawable.setColor(getBarColor(position)); //依據起始顏色設置圓形背景顏色
            // Value scaled by 100 before the division, so the result lands on a 0–100 style scale.
            double d = (percentMode ? item.count : item.amount) * 100;
            // The 1.1 factor leaves headroom above the largest value: amount 500 with maxValue 500
            // gives 50000 / 550 ≈ 90.9, and intValue truncates it to 90. With maxValue 0 the
            // double division yields Infinity, or NaN when the value is also 0.
            Double result = d / (maxValue * 1.1);
            viewHolder.progressBar.setProgress(result.intValue());
            viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(getProgressDrawableId(position)));
            viewHolder.iconView.setBackgroundDrawable(gradientDrawable);
            // substring(0, 1) is taken only when AppHelper.isBlankOrDefault returns false.
            // Otherwise the text is cleared so a recycled holder does not keep a letter from an
            // earlier row.
            if (!AppHelper.isBlankOrDefault(item.abbreviate())) {
                viewHolder.iconText.setText(item.abbreviate().substring(0, 1)); //只顯示名稱的第一個字
            } else {
                viewHolder.iconText.setText("");
            }
            // The suffix follows the mode: a count with 次 in percent mode, otherwise an amount
            // with 元.
            viewHolder.priceText.setText(percentMode ? item.count + "次" : item.amount + "元");
            viewHolder.nameText.setText(item.abbreviate());

            //指定單個Item的事件，開啟DetailActivity
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AnalysisDetailActivity.class);
                    intent.putExtra("even", evenValue);
                    intent.putExtra("odd", oddValue);
                    // Sends the full name, while the row itself shows abbreviate().
                    intent.putExtra("data", item.name);
                    intent.putExtra("type", AnalysisDetailActivity.QUERY_TYPE.SELLER_NAME);
                    context.startActivity(intent); //開啟DetailActivity
                }
            });
        } else {
            final ItemCategory category = categories.get(position);
            // Category bars always use count against maxValue with the same 1.1 headroom. The
            // label below also gets 元, whatever percentMode is.
            Double result = category.count * 100 / (maxValue * 1.1);
            viewHolder.progressBar.setProgress(result.intValue());
            viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(category.getProgressColor()));
            viewHolder.priceText.setText(category.count + "元");
            viewHolder.nameText.setText(category.getName());
            // Category rows use the category's own icon resource as the background and set no icon
            // text.
            viewHolder.iconView.setBackgroundResource(category.getIcon());

            //指定單個Item的事件，開啟DetailActivity
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AnalysisDetailActivity.class);
                    intent.putExtra("even", evenValue);
                    intent.putExtra("odd", oddValue);
                    // The category's type, not its display name, is what the detail query
                    // receives.
                    intent.putExtra("data", category.type);
                    intent.putExtra("type", AnalysisDetailActivity.QUERY_TYPE.CATEGORY);
                    context.startActivity(intent); //開啟DetailActivity
                }
            });
        }
    }

    /**
     * Plain holder; onCreateViewHolder fills its fields right after constructing it.
     */
    public class AnalysisViewHolder extends RecyclerView.ViewHolder {
        public View iconView;
        public TextView iconText, nameText, priceText;
        public ProgressBar progressBar;

        public AnalysisViewHolder(View itemView) {
            super(itemView);

        }
    }
}
