/*
 * Shows a dialog with a two-column grid of avatar pictures read from the "avaArray" preference,
 * lets the user tick one, and on OK reports the pick and stores its picture URL under "avatorUrl".
 * showDialog must call findViews, setupGrid, loadAvatars and setupListeners in that order, since
 * each step uses fields an earlier step assigns. The dialog and its adapter share one avatars
 * list, so selection flags set by the click handler appear after notifyDataSetChanged.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.prefs.AppHelper;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.view.AllDisplayGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarSelectDialog {

    public Context context;
    public Dialog dialog;
    public TextView okButton;
    public TextView cancelButton;

    public AllDisplayGridView gridView;

    public ArrayList<AvatarItem> avatars;
    public AvatarAdapter adapter;

    /**
     * One-based grid position of the tick: tapping position p stores p + 1, so 0 means no pick.
     */
    public int selectedIndex;

    public AvatarSelectDialog(Context context) {
        this.context = context;
    }

    /**
     * Needs setupGrid first, because it adds to avatars and notifies adapter. A blank or default
     * string leaves the grid empty. Example: [e0, {aval:0}, {aval:3,...}, {aval:5,...}] skips e0
     * and the aval-0 entry and yields tiles for 3 and 5 at positions 0 and 1, so grid positions do
     * not match array indexes.
     */
    public final void loadAvatars() {
        String str = AppHelper.getStringPref(context, "avaArray", "");

        if(AppHelper.isBlankOrDefault(str)) return;

        try {
            JSONArray jsonArray = new JSONArray(str);

            for(int i=0; i<jsonArray.length(); i++) {
                if(i==0) continue;

                JSONObject object = jsonArray.getJSONObject(i);
                int aval = object.getInt("aval");

                if(aval==0) continue;

                String pic = object.getString("pic");
                String msg = object.getString("msg");

                avatars.add(new AvatarItem(aval, pic, msg, false));
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The adapter and the dialog hold the same list object, so later adds through avatars reach
     * the grid.
     */
    public final void setupGrid() {
        avatars = new ArrayList<>();

        adapter = new AvatarAdapter(avatars, context);

        gridView.setAdapter(adapter);
        gridView.setNumColumns(2);
    }

    public final void setupListeners(final OnAvatarSelectListener listener) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK with nothing ticked only closes the dialog. The listener gets the one-based
                // grid position, not the aval: tapping the second tile passes 2 and stores
                // avatars.get(1).picUrl.
                if (selectedIndex>0) {
                    listener.onSelect(selectedIndex);

                    AppHelper.putStringPref(context, "avatorUrl", avatars.get(selectedIndex -1).picUrl);
                }

                if(dialog!=null) {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog!=null) {
                    dialog.dismiss();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag first keeps at most one tile ticked.
                for (AvatarItem item : avatars) {
                    item.selected = false;
                }

                avatars.get(position).selected = true;

                adapter.notifyDataSetChanged();

                selectedIndex = position + 1;
            }
        });
    }

    public final void findViews() {
        gridView = (AllDisplayGridView) dialog.findViewById(R.id.gv);

        cancelButton = (TextView) dialog.findViewById(R.id.tv_cancel);
        okButton = (TextView) dialog.findViewById(R.id.tv_ok);
    }

    public void showDialog(final OnAvatarSelectListener listener) {
        if(context==null) return;

        // A new grid starts with nothing picked.
        selectedIndex = 0;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_avator_select);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogFloatUp;
        // The back key may close it, but a touch outside does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.6f;

        findViews();
        setupGrid();
        loadAvatars();
        setupListeners(listener);

        // Shown only for an Activity that is not finishing; any other context builds the dialog
        // without showing it.
        if(context instanceof Activity) {
            if(!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    public class AvatarViewHolder {

        public ImageView avatarImage;
        public ImageView selectIcon;

    }

    public class AvatarAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<AvatarItem> items;

        public AvatarAdapter(ArrayList<AvatarItem> items, Context context) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates and tags a row only when none is recycled; a recycled row reuses its holder
            // from the tag. Both the image and the tick are set on every call, because a recycled
            // row still shows its previous item.
            AvatarViewHolder holder;

            if(view==null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_dog_select, parent, false);

                holder = new AvatarViewHolder();

                holder.avatarImage = (ImageView) view.findViewById(R.id.iv_dog);
                holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);

                view.setTag(holder);
            } else {
                holder = (AvatarViewHolder) view.getTag();
            }

            AvatarItem item = items.get(position);

            if(context!=null) {
                com.bumptech.glide.Glide.with(context).load(AppHelper.toAbsoluteUrl(item.picUrl)).into(holder.avatarImage);
            }

            holder.selectIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

    }

    /**
     * One grid tile: avatarId holds the JSON "aval", picUrl holds "pic" and message holds "msg";
     * selected drives the tick icon.
     */
    public class AvatarItem {

        public int avatarId;
        public String picUrl;
        public String message;
        public boolean selected;

        public AvatarItem(int avatarId, String picUrl, String message, boolean selected) {
            this.avatarId = avatarId;
            this.picUrl = picUrl;
            this.message = message;
            this.selected = selected;
        }

    }

    /**
     * Called from the OK handler only when a pick exists, with the one-based grid position.
     */
    public interface OnAvatarSelectListener {
        void onSelect(int selectedIndex);
    }

}
