/*
 * Shows spending per category as a donut pie chart plus a list, over a two-month window ending at
 * the chosen month. setDate turns the year and month passed in into that window. loadData fetches
 * per-category stats from the application's client into categories and computes the totals.
 * updateChart then turns the same list into pie slices. onCreateView binds the views, styles the
 * chart and builds the adapter before the first load, because loadData and updateChart use both
 * the adapter and the chart; onPeriodChanged repeats the load and redraw for a new period.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import app.adapter.AnalysisAdapter;
import app.ui.base.BaseFragment;
import app.ui.listener.OnPeriodChangedListener;
import app.invoice.task.ItemCategory;
import app.prefs.AppUtil;
import app.prefs.Analytics;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

@SuppressLint("ValidFragment")
public class CategoryAnalysisFragment extends BaseFragment implements OnPeriodChangedListener {

    public int year;
    public int previousMonth;
    public int month;
    public int totalAmount;
    public int maxAmount;

    public ArrayList<ItemCategory> categories = new ArrayList<>();

    public PieChart pieChart;
    public RecyclerView categoryList;
    public AnalysisAdapter adapter;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. The date stays
     * unset in that case.
     */
    public CategoryAnalysisFragment() {}

    @SuppressLint("ValidFragment")
    public CategoryAnalysisFragment(int year, int month) {
        setDate(year, month);
    }

    @Override
    public void initViews() {
        // filled in @onCreateView
    }

    @Override
    public void markVisible() {
        super.markVisible();
        Analytics.logEvent(hostActivity, "分類分析");
    }

    /**
     * Both fields are reset first, so repeated loads never accumulate. For example, counts 3, 5
     * and 2 give totalAmount 10 and maxAmount 5.
     */
    public final void calculateTotals() {
        totalAmount = 0;
        maxAmount = 0;
        for (ItemCategory category : categories) {
            totalAmount += category.count;
            if (category.count > maxAmount) {
                maxAmount = category.count;
            }
        }
    }

    public final void loadData() {
        // Clearing first leaves only the current window's rows before the adapter is told to
        // redraw.
        categories.clear();

        String endDate = year + AppUtil.padTwoDigits(month);
        String startDate = year + AppUtil.padTwoDigits(previousMonth); // show 2 months
        categories.addAll(((MyApplication) hostActivity.getApplication())
                .getClient().listCategoryStats(startDate, endDate));

        calculateTotals();

        // The adapter gets the largest count and both date labels before notifyDataSetChanged, so
        // it redraws with values that match the new rows.
        adapter.setMaxValue(maxAmount);
        adapter.setLabels(startDate, endDate);
        adapter.notifyDataSetChanged();
    }

    public final void setupChartStyle() {
        pieChart.getDescription().setEnabled(false);
        pieChart.setTransparentCircleRadius(0);
        pieChart.setDrawEntryLabels(false);
        pieChart.setExtraBottomOffset(10);
        pieChart.setExtraRightOffset(20);

        // A hole radius of 65 turns the pie into a ring, which leaves room for the centre text
        // that updateChart sets.
        pieChart.setHoleRadius(65);

        Legend l = pieChart.getLegend();
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
    }

    public final void setupRecyclerView() {
        adapter = new AnalysisAdapter(hostActivity, categories, true);
        categoryList.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        categoryList.setAdapter(adapter);
    }

    public final void bindViews(View view) {
        pieChart = (PieChart) view.findViewById(R.id.pieChart);
        categoryList = (RecyclerView) view.findViewById(R.id.rv_category);
    }

    public final void updateChart() {
        pieChart.setCenterText("總花費\n" + totalAmount + "元");

        List<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        for (ItemCategory category : categories) {
            // Each slice is its share of the total. A count of 5 out of 10 gives 50, and the label
            // becomes the name followed by "50.00%", rounded to two decimals.
            float percentage = category.count * 100f / totalAmount;
            String decimal = String.format("%.02f", percentage);

            entries.add(new PieEntry(percentage,
                    category.getName() + " " + decimal + "%"));
            colors.add(category.getColor());
        }

        PieDataSet dataSet;

        // When the chart already holds a dataset, it is reused and its values are replaced.
        // Otherwise a new one is created. Either way, it is wrapped in a fresh PieData below.
        if (pieChart.getData() != null &&
                pieChart.getData().getDataSetCount() > 0) {
            dataSet = (PieDataSet) pieChart.getData().getDataSetByIndex(0);
            dataSet.setValues(entries);
        } else {
            dataSet = new PieDataSet(entries, "");
        }

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        pieChart.setData(data);
        // Both notify calls make the chart recompute from the new entries before the 1500 ms
        // animation along the x axis.
        pieChart.getData().notifyDataChanged();
        pieChart.notifyDataSetChanged();
        pieChart.animateX(1500);
    }

    /**
     * 1911 is added to the year passed in, and previousMonth is one less than month. For example,
     * month 3 gives a window from month 2 to month 3 of the same year.
     */
    public final void setDate(int year, int month) {
        this.year = year + 1911;
        this.month = month;
        this.previousMonth = month - 1;
    }

    @Override
    public void onPeriodChanged(int year, int month) {
        setDate(year, month);

        loadData();
        updateChart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_analysis_category, container, false);
        bindViews(myFragmentView);

        // The chart and the list must be set up before loadData and updateChart, since both
        // dereference pieChart and adapter.
        setupChartStyle();
        setupRecyclerView();
        loadData();
        updateChart();

        return myFragmentView;
    }
}
