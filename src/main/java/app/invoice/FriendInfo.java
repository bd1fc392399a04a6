/*
 * Gson-mapped friend record whose JSON keys come from the annotations; the display name falls back
 * to a fixed label.
 */
package app.invoice;

import com.google.gson.annotations.SerializedName;

public class FriendInfo {
    @SerializedName("username")
    public String username;

    @SerializedName("picture_url")
    public String pictureUrl;

    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("point_user")
    public String pointUser;

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getPictureUrl() {
        return this.pictureUrl;
    }

    public String getPointUser() {
        return this.pointUser;
    }

    public String getDisplayName() {
        // Null and empty names both get the fallback label.
        if (username == null || username.isEmpty()) {
            return "你的朋友";
        }
        return username;
    }
}
