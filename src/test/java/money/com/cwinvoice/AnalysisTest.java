/*
 * Drives the analysis pages and the offers map end to end on Robolectric, against the DAO's
 * database and the test server. Each test seeds invoice rows first, then starts MainActivity and
 * follows the seeded sums through charts, lists and detail screens. Helpers insert rows through
 * the DAO and set their category, lay a view out at 720 by 1280 so RecyclerView rows exist before
 * a click, and build whichever activity a click started from the intent the shadow recorded.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import analysis.ui.BuyAnalysisFragment;
import analysis.ui.CategoryAnalysisFragment;
import analysis.ui.LocationAnalysisFragment;
import analysis.ui.TimeAnalysisFragment;
import app.invoice.DateValue;
import app.invoice.SellerStat;
import app.invoice.task.InvoiceDao;
import app.invoice.task.ItemCategory;
import app.prefs.AppUtil;
import app.prefs.CalendarUtils;
import money.com.cwinvoice.activity.AnalysisDetailActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MapLoveListActivity;
import money.com.cwinvoice.activity.MapsActivity;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.fragment.InvoiceListFragment;
import money.com.cwinvoice.fragment.MyInvoiceFragment;

/** The spending analysis (page 2 of tab 1) and the offers map, jobs 32 and 34. */
public class AnalysisTest extends AppTestBase {

    private final String period = AppUtil.getCurrentPeriod();
    /** The period's two months as yyyyMM, e.g. 202611 and 202612. */
    private final String odd = (Integer.parseInt(period.substring(0, 3)) + 1911) + AppUtil.padTwoDigits(Integer.parseInt(period.substring(3)) - 1);
    /**
     * The first three characters of the period plus 1911 give the year and the last two give the
     * even month; odd, above, takes that month minus one, zero-padded.
     */
    private final String even = (Integer.parseInt(period.substring(0, 3)) + 1911) + period.substring(3);

    private InvoiceDao dao() {
        return app.getClient();
    }

    /**
     * Inserts one invoice whose single detail line carries the whole amount, with its period
     * derived from the date, then sets its category by invoice number.
     */
    private Item row(String invNum, String date, String money, String seller, String ban, int category) {
        Item item = new Item();
        item.setInvoice(invNum);
        item.setPeriod(AppUtil.rocToPeriod(date));
        item.setDate(date);
        item.setRandom_num("1234");
        item.setMoney(money);
        item.setSellerName(seller);
        item.setSellerBan(ban);
        item.setType("0");
        item.setJson_string("{\"sellerName\":\"" + seller + "\",\"details\":[{\"amount\":\"" + money
                + "\",\"description\":\"品項" + invNum.substring(8) + "\",\"unitPrice\":\"" + money + "\",\"quantity\":\"1\"}]}");
        dao().insertIfAbsent(item);
        dao().updateCategoryByInvoice(invNum, category);
        // Returned so that a test can change a field and insert the same invoice again.
        return item;
    }

    /** Food 150 (統一超商, 3 invoices) and shop 250 (全聯, 2) over the current period's two months. */
    private void seedTwoMonths() {
        // Day totals follow from these rows: day 3 of the odd month is 100 + 50 = 150, day 10 of
        // the even month is 200 + 30 = 230 and day 11 is 20.
        row("AA00000001", odd + "03", "100", "統一超商", "12345678", 1);
        row("AA00000002", odd + "03", "50", "全聯", "23456789", 7);
        row("AA00000003", even + "10", "200", "全聯", "23456789", 7);
        row("AA00000004", even + "10", "30", "統一超商", "12345678", 1);
        row("AA00000005", even + "11", "20", "統一超商", "12345678", 1);
        // The month before is outside the analysis.
        row("AA00000006", AppUtil.formatRocDate(AppUtil.getPreviousPeriodKey(period)), "999", "統一超商", "12345678", 1);
    }

    private static void layOut(View view) {
        // 720 by 1280 px is the 360 by 640 dp screen from AppTestBase's qualifiers at the xhdpi
        // density of 2.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    private static void clickRow(RecyclerView list, int position) {
        layOut(list);
        // A RecyclerView has no view holders until it is laid out, so without layOut this lookup
        // returns null.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private AnalysisDetailActivity detail(MainActivity main) {
        // The click only records the intent on the shadow; the detail activity is built from that
        // intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AnalysisDetailActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MyInvoiceFragment tab1(MainActivity main) {
        // Idling lets the tab's fragment attach before findTab looks for it.
        main.viewPager.setCurrentItem(1);
        idle();
        return main.findTab(MyInvoiceFragment.class);
    }

    @Test
    public void job32_analysisChartsTwoMonthsAndOpensDetails() {
        seedTwoMonths();
        // Started the way startMain starts it, but the controller is kept so the test can recreate
        // the activity at the end.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        MainActivity main = controller.get();
        MyInvoiceFragment tab = tab1(main);
        tab.viewPager.setCurrentItem(1);
        idle();
        BuyAnalysisFragment analysis = (BuyAnalysisFragment) tab.fragments.get(1);

        // Category: a pie of two slices and a list; a row opens that category's invoices.
        CategoryAnalysisFragment category = (CategoryAnalysisFragment) analysis.pages.get(0);
        assertTrue(category.isVisible());
        // The centre text carries 150 + 250 = 400.
        assertEquals("總花費\n400元", category.pieChart.getCenterText().toString());
        assertEquals(2, category.pieChart.getData().getDataSetByIndex(0).getEntryCount());
        // The first slice is category 1: 150 / 400 = 37.50%.
        assertEquals("餐飲 37.50%", category.pieChart.getData().getDataSetByIndex(0).getEntryForIndex(0).getLabel());
        clickRow(category.categoryList, 0);
        assertEquals("150元", text(category.categoryList.findViewHolderForAdapterPosition(0).itemView, R.id.tv_price));
        AnalysisDetailActivity byCategory = detail(main);
        assertEquals("餐飲", text(byCategory, R.id.tv_title));
        assertEquals("150元", text(byCategory, R.id.tv_price));

        // Location: bars per seller, by amount and then by count.
        analysis.locationTab.performClick();
        idle();
        LocationAnalysisFragment location = (LocationAnalysisFragment) analysis.pages.get(1);
        assertTrue(location.isVisible());
        assertEquals("400 元", location.sumLabel.getText().toString());
        // The first seller in allInvoices is the 250 one, and the first bar reads 2, that seller's
        // invoice count.
        assertEquals(2f, location.chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals("全聯", location.allInvoices.get(0).name);
        clickRow(location.recyclerView, 0);
        AnalysisDetailActivity bySeller = detail(main);
        assertEquals("全聯", text(bySeller, R.id.tv_title));
        // The seller's detail adds its two invoices, 50 + 200.
        assertEquals("250元", text(bySeller, R.id.tv_price));
        location.sortButton.performClick();
        // Sorted by count, the label shows 3 + 2 = 5 invoices, and the three-invoice seller moves
        // first with a bar of 3.
        assertEquals("5 次", location.sumLabel.getText().toString());
        assertEquals("統一超商", location.allInvoices.get(0).name);
        assertEquals(3f, location.chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);

        // Time: one line over both months, a day of the list opens that day.
        analysis.timeTab.performClick();
        idle();
        TimeAnalysisFragment time = (TimeAnalysisFragment) analysis.pages.get(2);
        assertTrue(time.isVisible());
        int daysBefore = CalendarUtils.daysInMonth(Integer.parseInt(odd.substring(4)), Integer.parseInt(odd.substring(0, 4)));
        int days = CalendarUtils.daysInMonth(Integer.parseInt(even.substring(4)), Integer.parseInt(even.substring(0, 4)));
        // One point per calendar day over both months, e.g. 61 points for a 31-day month followed
        // by a 30-day month.
        assertEquals(daysBefore + days, time.chart.getData().getDataSetByIndex(0).getEntryCount());
        // Index 2 is day 3 of the odd month: 150 plotted as 1.5, so the line is scaled in
        // hundreds.
        assertEquals(1.5f, time.chart.getData().getDataSetByIndex(0).getEntryForIndex(2).getY(), 0.001f);
        // Index daysBefore + 9 is day 10 of the even month: 230 plotted as 2.3.
        assertEquals(2.3f, time.chart.getData().getDataSetByIndex(0).getEntryForIndex(daysBefore + 9).getY(), 0.001f);
        // The same index serves as the list position and the row id.
        time.detailList.performItemClick(null, daysBefore + 9, daysBefore + 9);
        AnalysisDetailActivity byDay = detail(main);
        assertEquals(Integer.parseInt(even.substring(4)) + "月10日", text(byDay, R.id.tv_title));
        assertEquals("230元", text(byDay, R.id.tv_price));

        // The period before, through the tab's arrows, reaches every page.
        tab.leftArrow.performClick();
        // The previous period holds only the 999 row, so one arrow click must update all three
        // pages: a peak of 9.99, a count of 1 and a pie total of 999.
        idle();
        assertEquals(9.99f, time.chart.getData().getDataSetByIndex(0).getYMax(), 0.001f);
        assertEquals("1 次", location.sumLabel.getText().toString());
        assertEquals("總花費\n999元", category.pieChart.getCenterText().toString());
        assertEquals(View.GONE, time.noDataView.getVisibility());
        // A period without invoices says so on the time page.
        tab.leftArrow.performClick();
        idle();
        assertEquals(View.VISIBLE, time.noDataView.getVisibility());

        // Turned on the invoice list, the activity is built again with the analysis pages the
        // system kept.
        tab.viewPager.setCurrentItem(0);
        idle();
        controller.recreate();
        idle();
        assertTrue(controller.get() != main);
    }

    @Test
    public void aggregatesPerCategorySellerAndDayAcrossTwoMonths() {
        seedTwoMonths();
        // Category 0 is counted as "other" (6). An invoice number stored in two periods is summed
        // twice per category but once per seller and per day.
        row("AA00000007", even + "11", "5", "", "", 0);
        // Category 6 then holds 5 from the category-0 row plus 7 from this one: 12.
        row("AA00000008", odd + "28", "7", "小吃店", "34567890", 6);
        // Same number and date as the first seeded row, stored again under the next period; the
        // category update below then reaches both rows.
        Item again = row("AA00000001", odd + "03", "100", "統一超商", "12345678", 1);
        again.setPeriod(AppUtil.getNextPeriod(period));
        dao().insertIfAbsent(again);
        dao().updateCategoryByInvoice("AA00000001", 1);

        // Ordered by type: 1 with 150 + 100 = 250 because the duplicate is counted, 6 with 12, 7
        // with 250. The count field holds the money sum here.
        List<ItemCategory> categories = dao().listCategoryStats(odd, even);
        assertEquals(3, categories.size());
        assertEquals(1, categories.get(0).type);
        assertEquals(250, categories.get(0).count);
        assertEquals(6, categories.get(1).type);
        assertEquals(12, categories.get(1).count);
        assertEquals(7, categories.get(2).type);
        assertEquals(250, categories.get(2).count);
        // The three category-1 rows plus the stored duplicate make 4.
        assertEquals(4, dao().listByCategory(even, odd, 1).size());

        List<SellerStat> byAmount = dao().listSellerStats(odd, even, false);
        assertEquals("全聯", byAmount.get(0).name);
        // The three-invoice seller follows with 150, not 250, so the duplicate adds nothing to a
        // seller.
        assertEquals(250, byAmount.get(0).amount);
        assertEquals("統一超商", byAmount.get(1).name);
        assertEquals(3, byAmount.get(1).count);
        assertEquals(150, byAmount.get(1).amount);
        // By count the three-invoice seller leads over the two-invoice one.
        List<SellerStat> byCount = dao().listSellerStats(odd, even, true);
        assertEquals("統一超商", byCount.get(0).name);
        // The lists behind a category or a seller hold rows, so that invoice shows twice there.
        assertEquals(4, dao().listBySellerAndDate(odd, even, "統一超商").size());

        // Day 10 of the even month has two invoices, 200 + 30 = 230; day 11 has 20 + 5 = 25.
        List<DateValue> days = dao().statsByDate(even);
        assertEquals(2, days.size());
        assertEquals(even + "10", days.get(0).dateText);
        assertEquals(2, days.get(0).count);
        assertEquals(230, days.get(0).total);
        assertEquals(25, days.get(1).total);
        // Day 3 of the odd month stays at 100 + 50 = 150 although AA00000001 is stored twice.
        assertEquals(2, dao().statsByDate(odd).size());
        assertEquals(150, dao().statsByDate(odd).get(0).total);
    }

    @Test
    public void job34_mapFromBannerShowsSellersAndScanGoesToScanTab() throws Exception {
        // The seller with ban 12345678 gets one buy and the one with 23456789 gets two; the
        // member-card entry below marks ban 23456789 as loved.
        row("AA00000001", even + "01", "100", "統一超商", "12345678", 1);
        row("AA00000002", odd + "02", "50", "全聯福利中心", "23456789", 7);
        row("AA00000003", odd + "03", "40", "全聯福利中心", "23456789", 7);
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("key_member_cards",
                "[{\"name\":\"全聯福利卡\",\"parentBan\":\"23456789\",\"isLove\":true,\"smallIconUrl\":\"\"}]").commit();
        // Other people's uploaded invoices at 全聯 make its best sellers.
        String slash = even.substring(0, 4) + "/" + even.substring(4) + "/01";
        server.addInvoice(null, "ZZ00000001", slash, "1111", "23456789", "鮮奶,3,45", "御飯糰,1,35");
        server.addInvoice(null, "ZZ00000002", slash, "2222", "23456789", "鮮奶,1,45", "雞蛋,2,60");
        server.uploads.put("ZZ00000001" + period, new Object[]{"tk-a", 10});
        server.uploads.put("ZZ00000002" + period, new Object[]{"tk-b", 10});
        MainActivity main = startMain();
        InvoiceListFragment list = (InvoiceListFragment) tab1(main).fragments.get(0);

        list.entranceImage.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The banner must start the map for a result with request code 842; that result is handed
        // back to MainActivity at the end.
        assertEquals(842, started.requestCode);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, started.intent).setup().get();
        // One marker per seller with invoices; the first seller is shown at start with its single
        // buy.
        assertEquals(2, maps.mapView.getMarkerCount());
        assertEquals("統一超商", maps.shopText.getText().toString());
        assertEquals(1, maps.recentBuyFragment.buyAdapter.getItemCount());

        // A tap on the second marker shows that shop, its two buys and its best sellers.
        layOut(maps.mapView);
        // Marker bounds are known only after layOut; a down and an up at their centre make the
        // tap.
        RectF bounds = maps.mapView.getMarkerBounds(1);
        long now = SystemClock.uptimeMillis();
        maps.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        maps.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
        assertEquals("全聯福利中心", maps.shopText.getText().toString());
        assertEquals(2, maps.recentBuyFragment.buyAdapter.getItemCount());
        maps.mostTab.performClick();
        // The best sellers arrive from the server in the background, so the looper runs until all
        // three items are in.
        idleUntil(() -> maps.mostPeopleBuyFragment.adapter.getCount() == 3);
        // Over both uploads the 45 item is bought 3 + 1 = 4 times, the 60 item twice and the 35
        // item once; by amount they make 180, 120 and 35, so either measure gives the asserted
        // order.
        assertEquals("鮮奶", maps.mostPeopleBuyFragment.items.get(0).name);
        assertEquals("45", maps.mostPeopleBuyFragment.items.get(0).price);
        assertEquals("雞蛋", maps.mostPeopleBuyFragment.items.get(1).name);
        // Another shop while the best sellers are shown: the list is told its rows are gone.
        maps.selectMarker(maps.markers.get(0));
        assertEquals(0, maps.mostPeopleBuyFragment.listView.getCount());

        // The love list holds the loved shop; picking it brings the map back to it.
        maps.recentTab.performClick();
        // The first marker is selected again, so the love list's pick has to move the map off it.
        maps.selectMarker(maps.markers.get(0));
        maps.loveText.performClick();
        ShadowActivity.IntentForResult love = shadowOf(maps).getNextStartedActivityForResult();
        MapLoveListActivity loveList = Robolectric.buildActivity(MapLoveListActivity.class, love.intent).setup().get();
        assertEquals(1, loveList.markers.size());
        clickRow(loveList.recyclerView, 0);
        // The pick returns the loved seller's ban as the "data" extra.
        assertEquals("23456789", shadowOf(loveList).getResultIntent().getStringExtra("data"));
        // Robolectric does not pass results between activities, so the test hands the love list's
        // result to the map itself.
        shadowOf(maps).receiveResult(love.intent, shadowOf(loveList).getResultCode(), shadowOf(loveList).getResultIntent());
        assertEquals("全聯福利中心", maps.shopText.getText().toString());

        // The recent-buy scan button closes the map and MainActivity shows the scan tab.
        maps.recentBuyFragment.scanButton.performClick();
        assertTrue(maps.isFinishing());
        // The map's result goes to MainActivity the same way, with the intent of the original
        // request.
        shadowOf(main).receiveResult(started.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        idle();
        // Page 0 of the main pager is the scan tab.
        assertEquals(0, main.viewPager.getCurrentItem());
    }
}
