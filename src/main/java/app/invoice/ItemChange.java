/*
 * Pair of ints that Gson maps to old_item and new_item; toString builds the same JSON shape by
 * hand.
 */
package app.invoice;

import com.google.gson.annotations.SerializedName;

public class ItemChange {
    @SerializedName("old_item")
    public int oldItem = 0;
    @SerializedName("new_item")
    public int newItem = 0;

    public String toString() {
        return "{\"old_item\":" + oldItem + "," + "\"new_item\":" + newItem + "}";
    }
}
