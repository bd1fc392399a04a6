/*
 * Callback receiving an action name and a map of string values.
 */
package app.ui.listener;

import java.util.HashMap;

public interface OnDataLoadedListener {
    void onDataLoaded(String action, HashMap<String, String> message);
}
