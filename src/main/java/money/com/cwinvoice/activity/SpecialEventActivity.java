package money.com.cwinvoice.activity;

/**
 * The event web page whose /item-runner/upload links start the item photo screens. Those screens
 * come back to it with CLEAR_TOP and SINGLE_TOP, which finishes them and keeps this page as it
 * was. It is opened like WebViewActivity, with the extras "url" and "title".
 */
public class SpecialEventActivity extends WebViewActivity {
}
