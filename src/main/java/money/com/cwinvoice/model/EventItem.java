/*
 * A serializable event entry whose id, title, link, image URL and sort order are set by the
 * constructor, while comment and count keep their defaults of null and 0 until assigned.
 */
package money.com.cwinvoice.model;

import java.io.Serializable;

public class EventItem implements Serializable {
    public int id;
    public String title;
    public String url;
    public String imgUrl;
    public int order;

    public String comment;

    public int count;

    public EventItem(int id, String title, String url, String imgUrl, int order) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.imgUrl = imgUrl;
        this.order = order;
    }

    @Override
    public String toString() {
        return "EventItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", order=" + order +
                ", comment='" + comment + '\'' +
                ", count=" + count +
                '}';
    }
}
