/*
 * Shows the member card types returned by InvoiceApi.getAllCard in two lists: a RecyclerView of
 * every card that the SearchView filters by title, and a ListView holding only three named retail
 * cards. onCreate wires views and listeners before loadCards attaches both adapters to empty
 * lists, so the callback parseCards only has to fill those same lists and then notify the adapters
 * on the UI thread. The cards list is shared with the search filter, which reads it off the UI
 * thread, so additions and scans lock on it. Tapping any card, or the add button, opens
 * MemberCardScanActivity with a MemberCard in the "data" extra.
 */
package money.com.cwinvoice.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.model.MemberCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberCardActivity extends androidx.appcompat.app.AppCompatActivity {

    SearchView searchView;
    ListView mostListView;
    RecyclerView allRecyclerView;
    RelativeLayout backLayout;
    RelativeLayout addLayout;
    RelativeLayout toolbar;

    ArrayList<MemberCard> cards;
    ArrayList<MemberCard> filteredCards;

    MemberCardAdapter cardAdapter;
    MemberCardListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme style is applied before setContentView so that the views inflated by the
        // layout resolve the themed attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_add_member_card);

        findViews();
        bindListeners();
        loadCards();
    }

    private void findViews() {
        searchView = (SearchView) findViewById(R.id.searchview);
        mostListView = (ListView) findViewById(R.id.lv_most);
        allRecyclerView = (RecyclerView) findViewById(R.id.lv_all);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        addLayout = (RelativeLayout) findViewById(R.id.rl_add);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        // The SearchView's inner text field is looked up by id so that both its hint and the typed
        // text can be drawn white on the coloured toolbar.
        EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
        txtSearch.setHintTextColor(Color.WHITE);
        txtSearch.setTextColor(Color.WHITE);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        LinearLayoutManager myLayoutManager = new CustomLinearLayoutManager(this);
        myLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        allRecyclerView.setLayoutManager(myLayoutManager);
    }

    private void loadCards() {
        // Both lists are created empty and handed to the adapters by reference; parseCards later
        // appends into these exact instances, so reassigning either field would leave its adapter
        // showing the old list.
        cards = new ArrayList<MemberCard>();
        filteredCards = new ArrayList<MemberCard>();
        cardAdapter = new MemberCardAdapter(this, cards);
        listAdapter = new MemberCardListAdapter(this, filteredCards);
        allRecyclerView.setAdapter(cardAdapter);
        mostListView.setAdapter(listAdapter);
        // Nothing is shown until parseCards runs; a failed request leaves both lists empty.
        InvoiceApi.getAllCard(this::parseCards);
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this::onBackClick);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-runs the filter; Filter does the matching on a worker thread
                // and publishes the result on the UI thread, where the adapter's displayed list is
                // swapped. Returning false here and on submit leaves the SearchView's own default
                // handling in place.
                cardAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        addLayout.setOnClickListener(this::onAddCardClick);
    }

    private void onAddCardClick(View view) {
        Analytics.logEvent(this, "加入其他會員卡");
        // Builds a card with no icon, colour or URLs, only a fixed title and parentBan "-1", and
        // sends it to the scan screen through the same "data" extra that list taps use.
        MemberCard card = new MemberCard();
        card.title = "其他卡片";
        card.parentBan = "-1";

        Intent intent = new Intent(this, MemberCardScanActivity.class);
        intent.putExtra("data", card);
        startActivity(intent);
    }

    private void onBackClick(View view) {
        finish();
    }

    // Collects the frequently used cards shown in the upper list
    private void filterCards() {
        // Titles must match one of the three names exactly, with case and spacing included.
        // Because the names are distinct, each card is appended at most once per call, in the
        // order it appears in cards. The method appends to filteredCards without clearing it and
        // runs only after the whole response has been parsed.
        ArrayList<String> supportCards = new ArrayList<>();
        supportCards.add("全家");
        supportCards.add("康是美");
        supportCards.add("屈臣氏");

        for (MemberCard card : cards) {
            for (String supportCard : supportCards) {
                if (supportCard.equals(card.title)) {
                    filteredCards.add(card);
                }
            }
        }
    }

    private void parseCards(boolean success, JSONObject response) {
        if (success) {
            try {
                // getJSONArray and each getString throw JSONException when a key is missing. The
                // catch then drops the rest of the response, keeping the cards added before the
                // bad entry but skipping filterCards and the refresh. An unsuccessful call does
                // nothing at all.
                JSONArray cardArray = response.getJSONArray("cards");
                for (int i = 0; i < cardArray.length(); i++) {
                    JSONObject cardObject = cardArray.getJSONObject(i);
                    MemberCard card = new MemberCard();

                    card.title = cardObject.getString("card_name");
                    card.parentBan = cardObject.getString("parent_ban");
                    card.color = cardObject.getString("main_color");
                    card.bigIconUrl = cardObject.getString("image_big");
                    card.smallIconUrl = cardObject.getString("image_small");

                    // The search filter reads this list on its own thread.
                    synchronized (cards) {
                        cards.add(card);
                    }
                }
                filterCards();

                // Adapter notifications touch views, so they are posted to the UI thread, and only
                // once both lists are complete.
                runOnUiThread(()->refreshViews());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshViews() {
        cardAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Backs the upper ListView with filteredCards. It holds that list by reference, so it sees
     * whatever filterCards appends once it is notified.
     */
    public class MemberCardListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<MemberCard> cards;

        public MemberCardListAdapter(Context context, ArrayList<MemberCard> cards) {
            this.context = context;
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so no row
            // carries views or listeners over from an earlier position.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.item_add_member_card, parent, false);

            ImageView icon = (ImageView) itemView.findViewById(R.id.iv_card);
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_card);

            Glide.with(context).load(AppHelper.toAbsoluteUrl(cards.get(position).bigIconUrl)).into(icon);
            titleView.setText(cards.get(position).title);

            // The listener captures this call's position and reads the card from the list only
            // when the row is tapped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MemberCardScanActivity.class);
                    intent.putExtra("data", cards.get(position));
                    context.startActivity(intent);
                }
            });

            return itemView;
        }
    }

    /**
     * cards is the list currently displayed and allCards is the full list from the activity. Both
     * start as the same object. Only the filter's publishResults repoints cards, while allCards is
     * never reassigned, so every search runs against the complete set.
     */
    private class MemberCardAdapter extends RecyclerView.Adapter<MemberCardAdapter.MemberCardViewHolder> implements Filterable {

        Context context;
        ArrayList<MemberCard> cards;
        ArrayList<MemberCard> allCards;
        MemberCardFilter filter;

        public MemberCardAdapter(Context context, ArrayList<MemberCard> cards) {
            this.context = context;
            this.cards = cards;
            this.allCards = cards;
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public Filter getFilter() {
            // The filter is created once, on first use, and then reused, so its source stays the
            // allCards list captured at that moment.
            if(filter == null) {
                filter = new MemberCardFilter(this, allCards);
            }
            return filter;
        }

        @Override
        public void onBindViewHolder(MemberCardViewHolder holder, int position) {
            Glide.with(context).load(AppHelper.toAbsoluteUrl(cards.get(position).bigIconUrl)).into(holder.icon);
            holder.titleView.setText(cards.get(position).title);

            // The lambda captures the bound position; onItemClick looks it up in cards at tap
            // time, which is whatever list the last filter published.
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));
        }

        private void onItemClick(int position, View view) {
            Intent intent = new Intent(context, MemberCardScanActivity.class);
            intent.putExtra("data", cards.get(position));
            context.startActivity(intent);
        }

        @Override
        public MemberCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_member_card, parent, false);
            return new MemberCardViewHolder(view);
        }

        public class MemberCardViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView titleView;

            public MemberCardViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_card);
                titleView = (TextView) itemView.findViewById(R.id.tv_card);
            }
        }
    }

    public class MemberCardFilter extends Filter {

        MemberCardAdapter adapter;
        private ArrayList<MemberCard> cards;

        public MemberCardFilter(MemberCardAdapter adapter, ArrayList<MemberCard> cards) {

            this.adapter = adapter;
            this.cards = cards;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // Spaces are stripped from the query and both sides are upper-cased before the
            // contains test. So the query "康 是" becomes "康是" and matches the title "康是美", and
            // "abc" matches "ABC Card".
            String charString = constraint.toString().replaceAll(" ","");

            if (charString.length() > 0) {
                ArrayList<MemberCard> filteredList = new ArrayList<MemberCard>();
                // The scan locks the same list that parseCards appends to, so it never reads the
                // list while an entry is being added.
                synchronized (cards) {
                    for (int i = 0; i < cards.size(); i++) {

                        if (cards.get(i).title.toUpperCase().contains(charString.toUpperCase())) {
                            filteredList.add(cards.get(i));
                        }
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;

            } else {
                // An empty or all-space query returns the full source list itself rather than a
                // copy, which restores the unfiltered view.
                results.count = cards.size();
                results.values = cards;
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // This runs on the UI thread and makes the adapter display the result list; if the
                // cast fails, the adapter keeps its previous list.
                adapter.cards = (ArrayList<MemberCard>) results.values;
                adapter.notifyDataSetChanged();
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }


    }
}
