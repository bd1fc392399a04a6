/*
 * Charts totals per seller as a bar chart with up to seven bars and a full list below it, over a
 * two-month window ending at the chosen month. sortByCount switches every measure between count
 * and amount. loadData fetches seller stats for the current mode into allInvoices for the list and
 * into a seven-slot invoices list for the chart, and sums the total and the peak. updateAxisLeft
 * sizes the y axis from that peak, and updateChart builds the bars. The sort button and
 * onPeriodChanged both rerun load, axis and chart in that order.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import app.adapter.AnalysisAdapter;
import app.ui.base.BaseFragment;
import app.ui.listener.OnPeriodChangedListener;
import app.invoice.SellerStat;
import app.prefs.AppUtil;
import app.prefs.Analytics;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

@SuppressLint("ValidFragment")
public class LocationAnalysisFragment extends BaseFragment
        implements OnPeriodChangedListener, OnChartValueSelectedListener {

    /**
     * Selects count or amount, for the totals, the axis, the labels and the summary query.
     */
    public boolean sortByCount = false;

    public int year;
    public int previousMonth;
    public int month;
    /**
     * Both fields are rebuilt by loadData from the charted entries only. maxValue is also rescaled
     * in place by updateAxisLeft.
     */
    public int maxValue;
    public int totalValue;

    /**
     * allInvoices holds every row and feeds the list adapter. invoices holds the chart's slots:
     * five placeholders before the first load and exactly seven after each loadData.
     */
    public ArrayList<SellerStat> allInvoices;
    public ArrayList<SellerStat> invoices;

    public AnalysisAdapter adapter;

    public BarChart chart;
    public TextView noDataView;
    public TextView sortButton;
    public TextView sumLabel;
    public TextView unitLabel;
    public RecyclerView recyclerView;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. The date stays
     * unset in that case.
     */
    public LocationAnalysisFragment() {}

    @SuppressLint("ValidFragment")
    public LocationAnalysisFragment(int year, int month) {
        setDate(year, month);
    }

    @Override
    public void initViews() {
        // filled in @onCreateView
    }

    @Override
    public void markVisible() {
        super.markVisible();
        Analytics.logEvent(hostActivity, "地點分析");
    }

    /**
     * In amount mode the peak is divided by 100 to match bars drawn in hundreds, so this must
     * follow a fresh loadData. The axis top is then rounded past the peak in steps of 5 up to 25,
     * 10 up to 50, 20 up to 100 and 50 beyond that. For example, a peak of 37 gives (37/10+1)*10 =
     * 40, a peak of 25 gives 30, and anything at or below 10 gives 10.
     */
    public final void updateAxisLeft() {
        AxisBase leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        if (!sortByCount) {
            maxValue /= 100;
        }
        if (maxValue <= 10) {
            leftAxis.setAxisMaximum(10);
        } else if (maxValue <= 25) {
            leftAxis.setAxisMaximum((maxValue / 5 + 1) * 5);
        } else if (maxValue <= 50) {
            leftAxis.setAxisMaximum((maxValue / 10 + 1) * 10);
        } else if (maxValue <= 100) {
            leftAxis.setAxisMaximum((maxValue / 20 + 1) * 20);
        } else {
            leftAxis.setAxisMaximum((maxValue / 50 + 1) * 50);
        }
        // Six labels forced to be evenly spaced split the axis into five equal steps from zero.
        leftAxis.setLabelCount(6, true);
    }

    /**
     * In amount mode the total is shown in whole units, while the axis and the bars are in
     * hundreds.
     */
    public final void updateSummary() {
        if (sortByCount) {
            sortButton.setText("按次數排序");
            unitLabel.setText("次數");
            sumLabel.setText(totalValue + " 次");
        } else {
            sortButton.setText("按金額排序");
            unitLabel.setText("花費(百元)");
            sumLabel.setText(totalValue + " 元");
        }
    }

    public final void loadData() {
        maxValue = 0;
        totalValue = 0;
        invoices.clear();
        allInvoices.clear();

        String endDate = year + AppUtil.padTwoDigits(month);
        String startDate = year + AppUtil.padTwoDigits(previousMonth); // show 2 months
        allInvoices.addAll(((MyApplication) hostActivity.getApplication())
                .getClient()
                .listSellerStats(startDate, endDate, sortByCount));

        // Only the last blank-named entry among the first seven is remembered, so at most one
        // entry is removed.
        int blankPosition = -1;

        // only the first 7 entries are charted
        if (allInvoices.size() > 7) {
            // Only the first seven rows are charted, while allInvoices keeps every row for the
            // list.
            invoices.addAll(allInvoices.subList(0, 7));
        } else {
            invoices.addAll(allInvoices);
        }

        for (int i = 0; i < invoices.size(); i++) {
            SellerStat stat = invoices.get(i);

            if (stat.name == null || stat.name.isEmpty()) {
                blankPosition = i;
            }

            // The blank-named entry still counts toward the total and the peak here, because it is
            // removed only after this loop.
            if (sortByCount) {
                totalValue += stat.count;
                if (stat.count > maxValue) {
                    maxValue = stat.count;
                }
            } else {
                totalValue += stat.amount;
                if (stat.amount > maxValue) {
                    maxValue = stat.amount;
                }
            }
        }

        // prevent empty name
        if (blankPosition != -1) {
            // Dropping it leaves six entries; the padding below brings the list back to seven.
            invoices.remove(blankPosition);
        }

        // pad to 7 entries
        while (invoices.size() < 7) {
            // Padding with empty stats keeps exactly seven bar slots, so the axis formatter's
            // index lookup stays within range.
            invoices.add(new SellerStat());
        }

        // keep 7
        if (invoices.size() > 7) {
            invoices.remove(7);
        }

        // The adapter gets the unscaled peak, since updateAxisLeft has not yet divided it.
        adapter.setMaxValue(maxValue);
        adapter.setPercentMode(sortByCount);
        adapter.setLabels(startDate, endDate);
        adapter.notifyDataSetChanged();

        updateSummary();
    }

    @Override
    public void onPeriodChanged(int year, int month) {
        setDate(year, month);

        // When the fragment has no host yet, only the date is stored, and onCreateView loads that
        // period later.
        if (this.hostActivity == null) {
            return;
        }

        loadData();
        updateAxisLeft();
        updateChart();
        chart.animateX(1500);
    }

    public final void setupChart() {
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.getDescription().setEnabled(false);
        // max value count allowed to draw
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        // disable scaling
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(5);
        // change labels value
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                SellerStat stat = invoices.get((int) value);
                return stat.abbreviate();
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawAxisLine(false);
        // This maximum of 25 is only the starting value, because updateAxisLeft replaces it after
        // every load.
        leftAxis.setAxisMaximum(25);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(6, true);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
    }

    public final void setupRecyclerView() {
        // Both lists and the adapter are created here, so this must run before loadData, which
        // clears and fills them.
        invoices = new ArrayList<>();
        allInvoices = new ArrayList<>();
        adapter = new AnalysisAdapter(hostActivity, allInvoices);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        recyclerView.setAdapter(adapter);

        // empty entry for beginning
        for (int i = 0; i < 5; i++) {
            invoices.add(new SellerStat());
        }
    }

    public final void setupSortButton() {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the mode changes the fetch, the totals, the axis scale and the labels.
                // All of them are rebuilt, and the bars animate vertically over 750 ms.
                sortByCount = !sortByCount;
                Analytics.logEvent(LocationAnalysisFragment.this.hostActivity,
                        sortByCount ? "按次數排序" :
                                "按金額排序");

                loadData();
                updateAxisLeft();
                updateChart();
                chart.animateY(750);
            }
        });
    }

    public final void bindViews(View view) {
        chart = (BarChart) view.findViewById(R.id.chart1);
        noDataView = (TextView) view.findViewById(R.id.tv_no_data);
        sortButton = (TextView) view.findViewById(R.id.tv_sort);
        sumLabel = (TextView) view.findViewById(R.id.tv_sum);
        unitLabel = (TextView) view.findViewById(R.id.tv_unit);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_invoice);
    }

    public final void updateChart() {
        // Passing null clears any highlighted bar before the values change.
        chart.highlightValues(null);
        ArrayList<BarEntry> values = new ArrayList<>();
        values.clear();

        // An empty name in the first slot means no named seller was charted, so the no-data text
        // is shown in place of the chart.
        if (invoices.get(0).name.isEmpty()) {
            chart.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            chart.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < invoices.size(); i++) {
            // Amounts are cut down to hundreds by integer division. For example, 1250 gives a bar
            // of height 12.
            int size = sortByCount ? invoices.get(i).count :
                    invoices.get(i).amount / 100; // drop last two digits

            values.add(new BarEntry(i, size));
        }

        BarDataSet set;

        // A dataset that already exists is reused, and only its values and icon settings change.
        // The seven bar colours are assigned only when the dataset is first created.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set.setValues(values);
            set.setDrawIcons(true);
            set.setIconsOffset(new MPPointF(0.0f, -25f));
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            set = new BarDataSet(values, "");
            set.setDrawIcons(true);
            set.setIconsOffset(new MPPointF(0.0f, -25f));
            List<Integer> colors = new ArrayList<>();

            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_1));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_2));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_3));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_4));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_5));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_6));
            colors.add(ContextCompat.getColor(hostActivity, R.color.analytics_location_barchart_7));

            set.setColors(colors);

            ArrayList dataSets = new ArrayList<>();
            dataSets.add(set);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setDrawValues(false);
            // A bar width of 0.33 of each x slot leaves wide gaps between the seven bars.
            data.setBarWidth(0.33F);

            chart.setData(data);
        }
    }

    public final void setDate(int year, int month) {
        this.year = year + 1911;
        this.month = month;
        this.previousMonth = month - 1;
    }

    //region OnChartValueSelectedListener
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_analysis_location, container, false);
        bindViews(myFragmentView);
        // setupRecyclerView creates the lists that loadData fills. updateAxisLeft runs after
        // loadData because it rescales the peak that loadData has just computed.
        setupRecyclerView();
        setupSortButton();
        setupChart();
        loadData();
        updateChart();
        updateAxisLeft();

        return myFragmentView;
    }
}
