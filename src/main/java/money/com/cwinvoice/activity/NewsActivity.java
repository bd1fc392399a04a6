/*
 * Shows the news items stored as JSON in prefs in a ListView. On opening, the current news JSON is
 * copied to a second pref key and the unread counter is reset. The items are parsed once in
 * onCreate with Gson into the list the adapter was built with, and an empty result shows the
 * empty-state message. Tapping an item whose link contains a colon opens the link with an
 * ACTION_VIEW intent and logs an analytics event naming the item's title.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.adapter.NewsAdapter;
import app.invoice.RssItem;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import money.com.cwinvoice.R;

public class NewsActivity extends AppCompatActivity {

    public final String TAG = getClass().getSimpleName();

    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public ListView newsList;
    public List<RssItem> newsItems;
    public NewsAdapter newsAdapter;
    public TextView emptyMessage;
    public ImageView backIcon;
    public LinearLayout backButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_news);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        newsList = (ListView) findViewById(R.id.lv_news);
        emptyMessage = (TextView) findViewById(R.id.tv_none_msg);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        backButton = (LinearLayout) findViewById(R.id.ll_back);



        newsItems = new ArrayList<RssItem>();
        newsAdapter = new NewsAdapter(this, newsItems);
        newsList.setAdapter(newsAdapter);

        toolbar.setBackgroundColor( ContextCompat.getColor(this, ThemeManager.themePrimaryRes) );

        // The "[]" default covers the case where no news has been stored; it is then also written
        // to "news_content".
        String currentJsonNews = AppHelper.getStringPref(this,
            "current_news_content",
            "[]");
        AppHelper.putStringPref(this, "news_content", currentJsonNews);

        // 把推播通知數量清除
        AppHelper.putIntPref(this, "unread_number", 0);

        Gson gson = new Gson();
        // Gson parses "[]" into an empty array, which leaves the list empty and makes the
        // empty-state message visible below.
        List<RssItem> items = Arrays.asList(gson.fromJson(currentJsonNews, RssItem[].class));
        for (RssItem itm : items) {
            newsItems.add(itm);
        }
        // The message is only ever made visible here; its starting visibility comes from the
        // layout.
        if (newsItems.isEmpty()) {
            emptyMessage.setVisibility(View.VISIBLE);
        }

        newsAdapter.notifyDataSetChanged();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long l){
                // A link must contain a colon, as a URL scheme such as "https:" does, before an
                // intent is built. Null links and links without a colon are ignored, and no event
                // is logged for them.
                if (newsItems.get(position).link != null && newsItems.get(position).link
                    .contains(":")) {
                    Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(newsItems.get(position).link));
                    startActivity(browserIntent);
                    Analytics.logEvent(NewsActivity.this, "點擊新聞-" + newsItems.get(position).title);
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so each return to this screen counts as another view.
        Analytics.logScreenView(this, "發票通知頁面");
    }
}
