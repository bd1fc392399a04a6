/*
 * Holds one list row's icon and display name as plain public fields set once by the constructor.
 */
package app.invoice;

/**
 * One entry of AppListAdapter. In settings mode icon must be a Drawable; otherwise it is any model
 * Glide can load, such as an image URL.
 */
public class AppInfo {
    public Object icon;
    public String name;

    public AppInfo(Object icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
