/*
 * Holds the four text fields of one settings-link row, each starting as an empty string.
 */
package app.invoice.task;

/**
 * One link row of SettingAdapter: an icon path, a badge text ("new" shows the badge), a title and
 * a link path on the app server.
 */
public class SettingLink {
    public String imageUrl = "";
    public String badge = "";
    public String title = "";
    public String link = "";
}
