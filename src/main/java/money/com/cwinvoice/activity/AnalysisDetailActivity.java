/*
 * Lists the invoice items that match one query and shows their rounded total. The caller picks the
 * query with the QUERY_TYPE "type" extra and a matching "data" extra, plus "even" and "odd" period
 * strings for category and seller queries. loadData fetches the items from the application's
 * client into the list already bound to InvoiceAdapter, and updateTotal refreshes the adapter,
 * sums the amounts and sets the title. The order in onCreate matters: initRecyclerView creates the
 * list that loadData fills, and updateTotal needs both the items and the title.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.adapter.InvoiceAdapter;
import app.feature.ThemeManager;
import app.invoice.task.ItemCategory;

import java.util.ArrayList;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.Item;

public class AnalysisDetailActivity extends androidx.appcompat.app.AppCompatActivity {

    TextView titleView;
    TextView priceView;
    RelativeLayout backLayout;
    RelativeLayout toolbar;
    RecyclerView recyclerView;

    ArrayList<Item> items;
    InvoiceAdapter itemAdapter;
    QUERY_TYPE queryType;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_analysis_detail);

        findViews();
        bindListeners();
        initRecyclerView();
        loadData();
        updateTotal();
    }

    private void findViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        priceView = (TextView) findViewById(R.id.tv_price);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    private void initRecyclerView() {
        items = new ArrayList<>();
        itemAdapter = new InvoiceAdapter(this, items);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        recyclerView.setAdapter(itemAdapter);

    }

    private void bindListeners() {
        backLayout.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void loadData() {
        // QUERY_TYPE is an enum and therefore Serializable, which lets it travel as the "type"
        // extra.
        queryType = (QUERY_TYPE) getIntent().getSerializableExtra("type");

        switch (queryType) {
            case DATE:
                String date = getIntent().getStringExtra("data");
                items.addAll(((MyApplication) getApplication()).getClient().listByDate(date));
                // The date string is read positionally: characters 4–5 are the month and 6–7 are
                // the day. parseInt drops leading zeros, so a string ending in "0305" gives the
                // title 3月5日.
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));
                title = month + "月" + day + "日";
                break;
            case CATEGORY:
                String yyyymmEven = getIntent().getStringExtra("even");
                String yyyymmOdd = getIntent().getStringExtra("odd");
                // Category 6 is used when the "data" extra is absent, and the title is the name of
                // the ItemCategory for that number.
                int category = getIntent().getIntExtra("data", 6);
                items.addAll(((MyApplication) getApplication()).getClient()
                        .listByCategory(yyyymmEven, yyyymmOdd, category));
                title = new ItemCategory(category, 0).getName();
                break;
            case SELLER_NAME:
                yyyymmEven = getIntent().getStringExtra("even");
                yyyymmOdd = getIntent().getStringExtra("odd");
                String seller = getIntent().getStringExtra("data");
                items.addAll(((MyApplication) getApplication()).getClient()
                        .listBySellerAndDate(yyyymmOdd, yyyymmEven, seller));
                title = seller;
                break;
        }
    }

    public final void updateTotal() {
        itemAdapter.notifyDataSetChanged();

        // Each item's money string is parsed as a float and the sum is rounded to the nearest
        // whole number. For example, 12.5 and 30.4 total 42.9 and show as 43元. A non-numeric
        // amount throws NumberFormatException.
        float total = 0;
        for (Item item : items) {
            total += Float.parseFloat(item.getMoney());
        }
        priceView.setText(Math.round(total) + "元");
        titleView.setText(title);
    }

    public enum QUERY_TYPE {
        DATE,
        CATEGORY,
        SELLER_NAME
    }
}
