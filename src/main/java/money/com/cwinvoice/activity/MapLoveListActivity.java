/*
 * Lists map markers handed in by the caller and returns the tapped marker's getSellerBan() value
 * to it. onCreate binds views, wires back, reads the markers from the "data" extra, then builds
 * the adapter, which needs the markers already loaded. Each row shows the nickname, the sum of its
 * items' money, and either a remote image or a colored initial. Tapping a row sets RESULT_OK with
 * the value under "data" and finishes, while back finishes without setting a result.
 */
package money.com.cwinvoice.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import app.feature.ThemeManager;
import app.prefs.AppHelper;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.model.MapMarker;

public class MapLoveListActivity extends androidx.appcompat.app.AppCompatActivity
{

    public RelativeLayout toolbar;
    public TextView backText;
    public RecyclerView recyclerView;

    public ArrayList<MapMarker> markers;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        getTheme().applyStyle(ThemeManager.themeStyleRes, true);

        setContentView(R.layout.activity_map_love_list);

        bindViews();
        setupBackClick();
        loadMarkers();
        setupRecyclerView();
    }

    public final void loadMarkers()
    {
        // The caller must put an ArrayList of MapMarker under "data". The cast is unchecked, and
        // getItemCount calls size on the list.
        markers = (ArrayList<MapMarker>) getIntent().getSerializableExtra("data");

    }

    public final void setupBackClick()
    {
        backText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    public final void setupRecyclerView()
    {
        MarkerAdapter adapter = new MarkerAdapter(markers, this);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(mLayoutManager);
    }

    public final void bindViews()
    {
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        backText = (TextView) findViewById(R.id.tv_back);
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        // Uses the theme's primary color, after onCreate has applied the theme style.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

    }

    // RecyclerView 的 Adapter
    public class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.MarkerViewHolder>
    {

        public ArrayList<MapMarker> markers;
        public Context context;

        public MarkerAdapter(ArrayList<MapMarker> markers, Context context) {
            this.markers = markers;
            this.context = context;
        }

        @Override
        public MarkerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_collect_list, parent, false);
            return new MarkerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MarkerViewHolder holder, final int position)
        {
            // The row total is the integer sum of every item's money string. For example, "120"
            // and "35" show "155 元", and an empty item list shows "0 元". Each string must parse as
            // an int or parseInt throws.
            int total = 0;

            for (final Item item : markers.get(position).itemList)
            {
                total += Integer.parseInt(item.getMoney());
            }

            holder.priceText.setText(total + " 元");

            holder.nameText.setText(markers.get(position).getNickName());

            // The listener captures this bind's position. It calls the enclosing activity's
            // setResult and finish, which only an inner, non-static adapter can reach.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.putExtra("data", markers.get(position).getSellerBan());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // When imageUrl is usable, Picasso loads serverUrl + imageUrl and the letter is hidden
            // with INVISIBLE, so it still takes up layout space.
            if (!AppHelper.isBlankOrDefault(markers.get(position).imageUrl))
            {
                Picasso.get().load(AppHelper.serverUrl + markers.get(position).imageUrl).into(holder.iconImage);
                holder.iconText.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.iconText.setVisibility(View.VISIBLE);

                // The fallback icon is the seller's first character on the marker's color. The
                // seller must be non-empty, since substring(0, 1) throws on an empty string.
                String seller = markers.get(position).getSeller();

                holder.iconText.setText(seller.substring(0, 1));

                holder.iconText.setBackgroundColor(markers.get(position).getColor(context));
            }
        }

        @Override
        public int getItemCount()
        {
            return markers.size();
        }

        public class MarkerViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameText;
            public TextView priceText;
            public ImageView iconImage;
            public TextView iconText;

            public MarkerViewHolder(View itemView)
            {
                super(itemView);

                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                priceText = (TextView) itemView.findViewById(R.id.tv_price);
                iconImage = (ImageView) itemView.findViewById(R.id.iv_icon);
                iconText = (TextView) itemView.findViewById(R.id.tv_icon);

            }
        }

    }
}
