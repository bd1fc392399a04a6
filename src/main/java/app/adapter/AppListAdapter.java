/*
 * Adapts a list of AppInfo to a ListView-style widget, showing each entry's icon and name.
 * setSettingMode picks between the settings layout and the app layout when getView inflates a row.
 * It also decides how the icon is set: settings rows cast it to a Drawable, while app rows hand it
 * to Glide to load.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.AppInfo;

import java.util.ArrayList;

import money.com.cwinvoice.R;

public class AppListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<AppInfo> apps;
    public Context context;
    public boolean showSettings = false;

    public AppListAdapter(ArrayList<AppInfo> apps, Context context) {
        this.apps = apps;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSettingMode(boolean enabled) {
        this.showSettings = enabled;
    }

    @Override
    public CharSequence[] getAutofillOptions() {
        // No autofill options are offered for this list.
        return new CharSequence[0];
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        // Items are not exposed through the adapter; callers read apps directly by index.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is, and a new one is inflated only when none is passed in.
        if (view == null) {
            view = inflater.inflate(showSettings? R.layout.item_setting : R.layout.item_apps,
                    viewGroup, false);
        }
        ImageView imgApp = (ImageView) view.findViewById(R.id.img_app);
        TextView txtAppName = (TextView) view.findViewById(R.id.txt_appname);

        // In settings mode icon must already be a Drawable or the cast throws. Otherwise Glide
        // loads whatever icon holds into the image view.
        if (showSettings) imgApp.setImageDrawable((Drawable) this.apps.get(i).icon);
        else com.bumptech.glide.Glide.with(context).load(this.apps.get(i).icon).into(imgApp);
        txtAppName.setText(this.apps.get(i).name);

        return view;
    }
}
