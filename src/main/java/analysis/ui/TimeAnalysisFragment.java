/*
 * Shows daily spending for a chosen month and the month before it, as a line chart and as a
 * clickable list. setYearMonth turns the given year and month into stored fields and day counts.
 * loadData queries per-day stats for both months, pads them to one entry per day with the previous
 * month first, and tracks the largest total. configureAxis scales the Y axis from that maximum,
 * and updateChartData plots each total divided by 100. currentEntries and detailItems hold the
 * same entries in the same order, so a chart x value and a list position point to the same day;
 * onPeriodChanged reruns the load-and-plot steps.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import app.adapter.TimeAnalyticsAdapter;
import app.ui.base.BaseFragment;
import app.invoice.DateValue;
import app.prefs.AppUtil;
import app.prefs.CalendarUtils;
import app.prefs.Analytics;
import app.ui.listener.OnPeriodChangedListener;
import app.chart.marker.ContentMarkerView;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.AnalysisDetailActivity;

@SuppressLint("ValidFragment")
public class TimeAnalysisFragment extends BaseFragment implements OnPeriodChangedListener {
    public LineChart chart;
    public int month;
    public int previousMonth;
    public int year;
    /**
     * Largest total seen in loadData, in cents until configureAxis divides it by 100 in place.
     */
    public int maxCount;
    public ListView detailList;
    /**
     * Day counts from CalendarUtils; they fix how many entries each month adds and where the x
     * labels switch from one month to the other.
     */
    public int daysInMonth;
    public int daysInPreviousMonth;
    public TextView noDataView;
    /**
     * One entry per day across both months, in chart order; read by updateChartData and the
     * marker.
     */
    public List<DateValue> currentEntries = new ArrayList<>();
    /**
     * Same entries as currentEntries and the list that backs the adapter; it is refilled in place
     * so the adapter keeps seeing this instance.
     */
    public List<DateValue> detailItems = new ArrayList<>();
    public TimeAnalyticsAdapter adapter;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. The date stays
     * unset in that case.
     */
    public TimeAnalysisFragment() {}

    /**
     * Stores the period only; views and data are built later in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public TimeAnalysisFragment(int y, int m) {
        setYearMonth(y, m);
    }

    /**
     * Must run once after each loadData, because it divides maxCount in place and a second call
     * would shrink the scale again. The maximum rounds up to the next step above maxCount, with
     * coarser steps for larger values: 3700 cents gives 37, which falls in the up-to-50 band, so
     * (37 / 10 + 1) * 10 = 40. A value that already sits on a step still moves up, so 50 gives 60.
     */
    public final void configureAxis() {
        // totals are stored in cents
        maxCount /= 100;
        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setAxisMinimum(0f);

        if (maxCount <= 10) {
            leftAxis.setAxisMaximum(10);
        } else if (maxCount <= 25) {
            leftAxis.setAxisMaximum((maxCount / 5 + 1) * 5);
        } else if (maxCount <= 50) {
            leftAxis.setAxisMaximum((maxCount / 10 + 1) * 10);
        } else if (maxCount <= 100) {
            leftAxis.setAxisMaximum((maxCount / 20 + 1) * 20);
        } else if (maxCount <= 250) {
            leftAxis.setAxisMaximum((maxCount / 50 + 1) * 50);
        } else if (maxCount <= 1000) {
            leftAxis.setAxisMaximum((maxCount / 200 + 1) * 200);
        } else {
            leftAxis.setAxisMaximum((maxCount / 500 + 1) * 500);
        }

        // Six evenly spaced labels between 0 and the computed maximum; the true flag forces
        // exactly that count.
        leftAxis.setLabelCount(6, true);
    }

    /**
     * Appends exactly days entries for one month to currentEntries. dates must be sorted by
     * getMonthIndex in ascending order: only the head is compared with day i, so an entry whose
     * index is never reached stays in dates and is not shown. A missing day gets a placeholder
     * with count 0, the day index as fallback month, and a dateText made of the prefix and day i +
     * 1. With days 3 and indices [1], the result is placeholder, real entry, placeholder; maxCount
     * grows only from real entries.
     */
    public final void fillMissingDays(String dateText, int days, List<DateValue> dates) {
        // Fill in missing dates
        for (int i = 0; i < days; i++) {
            if (dates.size() > 0 && dates.get(0).getMonthIndex() == i) {
                DateValue item = dates.get(0);
                currentEntries.add(item);
                if (item.total > this.maxCount) {
                    this.maxCount = item.total;
                }
                dates.remove(0);
            } else {
                DateValue missedDateItem = new DateValue();
                missedDateItem.count = 0;
                missedDateItem.setFallbackMonth(i);
                missedDateItem.dateText = dateText + AppUtil.padTwoDigits(i + 1);
                currentEntries.add(missedDateItem);
            }
        }
    }

    /**
     * Rebuilds all day entries from scratch for the stored period, and needs hostActivity and
     * noDataView to be set; both query prefixes use the same year.
     */
    public final void loadData() {
        maxCount = 0;
        currentEntries.clear();
        detailItems.clear();

        String thisMonthDate = year + AppUtil.padTwoDigits(month);
        String previousMonthDate = year + AppUtil.padTwoDigits(previousMonth);

        List<DateValue> thisMonthDates = new ArrayList<>();
        List<DateValue> previousMonthDates = new ArrayList<>();

        thisMonthDates.addAll(((MyApplication) hostActivity.getApplication()).getClient().statsByDate(thisMonthDate));
        previousMonthDates.addAll(((MyApplication) hostActivity.getApplication()).getClient().statsByDate(previousMonthDate));
        // Counted before fillMissingDays removes the matched entries.
        int dayCount = thisMonthDates.size() + previousMonthDates.size();

        // The previous month goes first, so x indexes below daysInPreviousMonth belong to it, as
        // the x axis formatter assumes.
        fillMissingDays(previousMonthDate, daysInPreviousMonth, previousMonthDates);
        fillMissingDays(thisMonthDate, daysInMonth, thisMonthDates);

        // The list gets the same objects in the same order, so a list position equals a chart x
        // index.
        detailItems.addAll(currentEntries);

        // The no-data text shows only when neither month has any day with invoices.
        if (dayCount != 0) {
            this.noDataView.setVisibility(View.GONE);
        } else {
            this.noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Styling only; the data comes from updateChartData, which setupAdapter has already run.
     */
    public final void setupChart() {
        chart.getDescription().setEnabled(false); // hide '@Description' text
        chart.setTouchEnabled(true);

        // enable dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(true);

        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        chart.getAxisRight().setEnabled(false); // hide right axis

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(6, false);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(false);
        // Turns an x index into month/day: day = x + 1 is labelled under previousMonth while it
        // fits in that month, otherwise under month after subtracting that month's length. With 29
        // days in the previous month, x 30 gives day 31 and the label month/2.
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                int day = (int) value + 1;

                if (day <= daysInPreviousMonth) {
                    return previousMonth + "/" + day;
                } else {
                    return month + "/" + (day - daysInPreviousMonth);
                }

            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setLabelCount(6, true);
        leftAxis.setDrawZeroLine(false);
        // The left axis keeps the scale set by configureAxis but draws no labels and no axis line.
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);

        Legend legend = chart.getLegend(); // hide-legend
        legend.setForm(Legend.LegendForm.LINE);
        legend.setEnabled(false);

        // animate
        chart.animateX(1500);
    }

    /**
     * Gives both lists fresh instances before the adapter takes detailItems, then loads and plots.
     * From here on, loadData must clear and refill the lists rather than reassign them, or the
     * adapter would keep showing the old list.
     */
    public final void setupAdapter() {
        currentEntries = new ArrayList<>();
        detailItems = new ArrayList<>();
        adapter = new TimeAnalyticsAdapter(hostActivity, detailItems);
        detailList.setAdapter(adapter);
        loadData();
        configureAxis();
        updateChartData();
        adapter.notifyDataSetChanged();
    }

    /**
     * The period is always stored, but reloading waits for hostActivity; before that point,
     * onCreateView loads the stored period later through setupAdapter.
     */
    @Override
    public void onPeriodChanged(int y, int m) {
        setYearMonth(y, m);

        if (hostActivity == null) {
            return;
        }

        loadData();
        configureAxis();
        updateChartData();
        adapter.notifyDataSetChanged();
        // Replays the x animation so new data draws in the same way as the first load.
        chart.animateX(1500);
    }

    /**
     * The clicked position indexes detailItems, which follows chart order; the day's dateText and
     * the DATE query type are passed to AnalysisDetailActivity.
     */
    public final void setupListClicks() {
        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent = new Intent(hostActivity, AnalysisDetailActivity.class);
                detailIntent.putExtra("data", detailItems.get(position).dateText);
                detailIntent.putExtra("type", AnalysisDetailActivity.QUERY_TYPE.DATE);
                TimeAnalysisFragment.this.startActivity(detailIntent);
            }
        });
    }

    /**
     * Popup for a touched point. For line entries the x value is cast back to an index into
     * currentEntries, which holds because updateChartData uses the list index as x; the popup
     * shows that day's display date and formatted total with a 元 suffix. A CandleEntry shows only
     * its high value.
     */
    public final void setupMarker() {
        ContentMarkerView mv = new ContentMarkerView(hostActivity, R.layout.custom_marker_view);

        // this markerview only displays a textview
        mv.setOnRefreshContentListener(new ContentMarkerView.RefreshListener() {
            @Override
            public void onRefreshContent(TextView tvContent, Entry e) {
                String value;

                if (e instanceof CandleEntry) {
                    CandleEntry ce = (CandleEntry) e;

                    value = "" + Utils.formatNumber(ce.getHigh(), 0, true);
                } else {
                    int index = (int) e.getX();

                    value = currentEntries.get(index).getDisplayDate() + "\n" + AppUtil.formatAmount(String.valueOf(currentEntries.get(index).total)) + "元";
                }
                tvContent.setText(value);
            }
        });

        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
    }

    public final void bindViews(View view) {
        chart = (LineChart) view.findViewById(R.id.chart1);
        detailList = (ListView) view.findViewById(R.id.lv_detail);
        this.noDataView = (TextView) view.findViewById(R.id.tv_no_data);
    }

    @Override
    public void initViews() {

    }

    /**
     * update chart
     */
    public final void updateChartData() {
        // x is the list position and y the total divided by 100, the same unit configureAxis uses
        // for the axis maximum.
        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < currentEntries.size(); i++) {

            Float dataValue = Float.valueOf(currentEntries.get(i).total);

            values.add(new Entry(i, dataValue / 100));
        }

        // When a dataset already exists, only its values are swapped and the chart notified, so
        // the styling below is kept; the styled dataset is built only on the first call.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            ((LineDataSet) chart.getData().getDataSetByIndex(0)).setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, "DataSet 1");

            set1.setDrawIcons(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.05f);
            set1.setColor(-553168);
            set1.setLineWidth(1f);
            set1.setDrawCircles(true);
            set1.setDrawCircleHole(true);
            set1.setValueTextSize(0f);
            set1.setDrawFilled(false);
            set1.setFormLineWidth(1f);
            set1.setFormSize(15f);

            set1.setColor(Color.parseColor("#d141ef"));

            set1.setCircleColor(Color.parseColor("#d141ef"));
            set1.setCircleRadius(2f);
            set1.setCircleHoleRadius(1f);

            set1.setCircleHoleColor(Color.WHITE);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Adds 1911 to the given year before storing it; the previous month is month - 1 in the same
     * year, and both day counts come from CalendarUtils with the month passed first.
     */
    public final void setYearMonth(int y, int m) {
        year = y + 1911;
        month = m;
        previousMonth = month - 1;
        daysInMonth = CalendarUtils.daysInMonth(month, year);
        daysInPreviousMonth = CalendarUtils.daysInMonth(previousMonth, year);
    }

    /**
     * Logs an analytics event each time the page is marked visible.
     */
    @Override
    public void markVisible() {
        super.markVisible();
        Analytics.logEvent(hostActivity, "時間分析");
    }

    /**
     * Order matters: bindViews sets the chart, list and no-data view that setupAdapter and
     * loadData use, and chart styling and the marker follow the first data load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analysis_time, container, false);
        bindViews(view);

        setupAdapter();
        setupListClicks();
        setupChart();
        setupMarker();

        return view;
    }
}
