package invoice.app.core;

/**
 * Fixed values shared by the app's screens.
 */
public class AppConstants {

    /**
     * Download link appended to share messages; the same link MemberCardDetailActivity puts in
     * its card share text.
     */
    public static final String shareLink = "https://link.example/download";
}
