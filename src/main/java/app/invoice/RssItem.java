/*
 * Gson-mapped feed entry whose equality and hash both cover all five fields.
 */
package app.invoice;

import com.google.gson.annotations.SerializedName;

public class RssItem {
    @SerializedName("title")
    public String title;
    @SerializedName("link")
    public String link;
    @SerializedName("img")
    public String imageUrl;
    @SerializedName("content")
    public String content;
    @SerializedName("pubDate")
    public String pubDate;

    /**
     * Calls equals on this object's fields, so every field here must be non-null. A null field in
     * the other item just gives false.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || RssItem.class != obj.getClass()) {
            return false;
        }
        RssItem rssItem = (RssItem) obj;
        if (!this.title.equals(rssItem.title)) {
            return false;
        }
        if (!this.link.equals(rssItem.link)) {
            return false;
        }
        if (!this.content.equals(rssItem.content)) {
            return false;
        }
        if (!this.imageUrl.equals(rssItem.imageUrl)) {
            return false;
        }
        return this.pubDate.equals(rssItem.pubDate);
    }

    public int hashCode() {
        // Folds the fields with factor 31 in the order title, link, content, imageUrl, pubDate,
        // the same set equals checks; a null field throws.
        return (((((((this.title.hashCode() * 31) + this.link.hashCode()) * 31) + this.content.hashCode()) * 31) + this.imageUrl.hashCode()) * 31) + this.pubDate.hashCode();
    }
}
