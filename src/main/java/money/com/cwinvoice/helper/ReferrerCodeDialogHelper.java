/*
 * Holds a context, a referrer code that starts as an empty string, and a listener whose interface
 * declares no methods, plus a two-value trigger enum.
 */
package money.com.cwinvoice.helper;

import android.content.Context;

public class ReferrerCodeDialogHelper {
    public enum TRIGGER {
        SCAN, MARKET
    }

    public Context context;
    public String referrerCode = "";

    public DialogCallback listener;
    public interface DialogCallback {

    }

    public ReferrerCodeDialogHelper(Context context, DialogCallback listener) {
        this.context = context;
        this.listener = listener;
    }
}
