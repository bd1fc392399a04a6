/*
 * Lists the invoices of one period passed in the intent and narrows the list as the user types in
 * a search field. onCreate calls initViews, loadInvoices and bindListeners in that order: loading
 * needs the RecyclerView found first, and the query listener needs the adapter that loading
 * creates. Invoices are read once from the application's client, and filtering is delegated to the
 * adapter's Filter on every text change.
 */
package money.com.cwinvoice.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.adapter.InvoiceAdapter;
import app.feature.ThemeManager;
import app.prefs.AppUtil;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.Item;

public class SearchActivity extends AppCompatActivity {
    public RelativeLayout toolbar;
    public SearchView searchView;
    public RecyclerView invoiceList;
    public TextView closeButton;

    public MyApplication app;

    public List<Item> invoices;
    public InvoiceAdapter adapter;

    public int month, year;

    public final void loadInvoices() {
        // Missing extras default to 0. The period key is year followed by
        // AppUtil.padTwoDigits(month).
        month = getIntent().getIntExtra("month", 0);
        year = getIntent().getIntExtra("year", 0);

        // The adapter gets this list before it is filled, so notifyDataSetChanged is needed after
        // addAll to show the rows.
        invoices = new ArrayList<>();
        adapter = new InvoiceAdapter(this, invoices);
        invoiceList.setLayoutManager(new CustomLinearLayoutManager(this));
        invoiceList.setAdapter(adapter);

        app = (MyApplication) getApplication();
        // The period is read only here; searching never reloads and only filters through the
        // adapter.
        invoices.addAll(app.getClient().listByPeriodRaw(year + AppUtil.padTwoDigits(month)));
        adapter.notifyDataSetChanged();
    }

    public final void bindListeners() {
        // on click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Returning true consumes the close event, so the SearchView's default clearing and
        // collapsing does not run.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {

                // Filters on every keystroke, including an empty string when the text is cleared;
                // the callback ignores the result count.
                adapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {

                    }
                });

                return false;
            }

            // Submit adds nothing, since the list is already filtered as the text changes.
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
    }

    /**
     * Must run before loadInvoices and bindListeners, which use the views found here.
     */
    public final void initViews() {
        searchView = (SearchView) findViewById(R.id.sv);
        invoiceList = (RecyclerView) findViewById(R.id.rv_invoice);
        closeButton = (TextView) findViewById(R.id.tv_close);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this,  ThemeManager.themePrimaryRes));
        // Expands the SearchView at once, so the text field shows without tapping the icon.
        searchView.setIconified(false);

        // search_src_text is the text field inside the AppCompat SearchView; its hint and text are
        // set white for the themed toolbar.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.WHITE);
        searchEditText.setTextColor(Color.WHITE);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(invoiceList.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(new ColorDrawable(Color.parseColor("#fafafa")));
        invoiceList.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_search);

        initViews();
        loadInvoices();
        bindListeners();
    }
}
