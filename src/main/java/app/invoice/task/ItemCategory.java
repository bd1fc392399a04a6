/*
 * Pairs a spending category type with a count and maps the type to its chart color, progress-bar
 * drawable, short display name and icon. Types 1 to 5 and 7 each have their own values; type 6 and
 * any other number fall to the shared "other" entries in every mapping.
 */
package app.invoice.task;

import android.graphics.Color;

import money.com.cwinvoice.R;

/**
 * 個人分類統計圖
 */
public class ItemCategory {
    /**
     * type selects the category in each mapping below.
     */
    public int type;
    /**
     * count is held as given; no method here reads it.
     */
    public int count;

    public ItemCategory(int type, int count) {
        this.type = type;
        this.count = count;
    }

    /**
     * Returns an opaque ARGB int, since Color.parseColor reads a #rrggbb string with full alpha;
     * type 1 gives #ff8e00.
     */
    public int getColor() {
        String color;
        switch (this.type) {
            case 1:
                color="#ff8e00";        // 餐飲類
                break;
            case 2:
                color="#ff6274";        // 衣服類
                break;
            case 3:
                color="#2e82e4";        // 居家用品類
                break;
            case 4:
                color="#44c891";        // 交通類
                break;
            case 5:
                color="#b364f8";        // 娛樂類
                break;
            case 7:
                color="#63cdd2";       // 百貨零售類
                break;
            case 6:
            default:
                color="#909090";        // 其他
                break;
        }
        return Color.parseColor(color);
    }

    /**
     * Returns a drawable resource id, not a color; type 7 maps to progress_bar_color_8, and every
     * unlisted type, 6 included, to progress_bar_color_9.
     */
    public int getProgressColor() {
        int drawable;
        switch (this.type) {
            case 1:
                drawable= R.drawable.progress_bar_color_1;            // 餐飲類

                break;
            case 2:
                drawable=R.drawable.progress_bar_color_2;            // 服飾類
                break;
            case 3:
                drawable= R.drawable.progress_bar_color_3;             // 居家用品類
                break;
            case 4:
                drawable=R.drawable.progress_bar_color_4;              // 交通類
                break;
            case 5:
                drawable=R.drawable.progress_bar_color_5;              // 娛樂類
                break;
            case 7:
                drawable=R.drawable.progress_bar_color_8;              // 百貨零售類
                break;
            default:
                drawable=R.drawable.progress_bar_color_9;
                break;
        }
        return drawable;
    }

    /**
     * Short two-character labels; unlisted types, 6 included, read as 其他.
     */
    public String getName(){
        String name;
        switch (this.type) {
            case 1:
                name="餐飲";                      // 餐飲類
                break;
            case 2:
                name="衣妝";            // 服飾類
                break;
            case 3:
                name="居家";             // 居家用品類
                break;
            case 4:
                name="交通";              // 交通類
                break;
            case 5:
                name="育樂";              // 娛樂類
                break;
            case 7:
                name="百貨";              // 百貨零售類
                break;
            default:
                name="其他";
                break;
        }
        return name;
    }

    public int getIcon(){
        int icon;
        switch (this.type) {
            case 1:
                icon=R.drawable.food;                      // 餐飲類
                break;
            case 2:
                icon=R.drawable.cloth;            // 服飾類
                break;
            case 3:
                icon=R.drawable.house;             // 居家用品類
                break;
            case 4:
                icon=R.drawable.car;              // 交通類
                break;
            case 5:
                icon=R.drawable.book;              // 娛樂類
                break;
            // Type 6 is listed on its own but gives the same icon as the default.
            case 6:
                icon=R.drawable.other;
                break;
            case 7:
                icon=R.drawable.shop;              // 百貨零售類
                break;
            default:
                icon=R.drawable.other;
                break;
        }
        return icon;
    }
}
