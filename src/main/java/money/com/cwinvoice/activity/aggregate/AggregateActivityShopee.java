/*
 * Sets up the shared aggregation screen for a shop whose invoices are aggregated through an
 * outside invoice platform. The getters give the base class the layout, the filter code and the
 * account name. onCreate binds the views and fills five steps: two tutorial-only steps around a
 * step that combines a link with a tutorial, one plain text step and an icon hint. The step array
 * is filled by createStepViews before the first index is used.
 */
package money.com.cwinvoice.activity.aggregate;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import app.ui.base.NfcCardActivity;
import app.feature.StepTutorialDialog;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.AbstractAggregateActivity;

public class AggregateActivityShopee extends AbstractAggregateActivity {

    public static final String TAG = AggregateActivityShopee.class.getSimpleName();
    @Override
    public String getAccountName() {
        return "蝦皮會員載具";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        return null;
    }

    @Override
    public String getCarrierTypeFilter() {
        return "ES0011";
    }

    /**
     * Five slots, one more than the other shop screens, because there is an extra plain text step.
     * Slot 4 carries the icon hint.
     */
    public TextView[] stepViews = new TextView[5];

    @Override
    public int getLayoutResId() {
        return R.layout.activity_aggregate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        createStepViews(stepViews);

        tv_title.setText("新增蝦皮");
        tv_subtitle.setText("蝦皮會員載具歸戶流程：");
        tv_subtitle.setTextColor(Color.parseColor( "#173c76" ));

        setHelpLinkText(stepViews[0], "蝦皮App > 通知 > 蝦皮通知 > 選擇任一張蝦皮已開立的發票 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityShopee.this, "通知 > 蝦皮通知 > 選擇任一張蝦皮已開立的發票", new int[]{R.drawable.img_member_shopee_step_1});
            }
        });
        // Bounds 3 to 15 cover the platform name: a two-character verb and a space come first,
        // then the twelve-character site name fills indices 3 to 14.
        setLinkAndHelpText(stepViews[1], "打開 關貿網路電子發票平台網站 ，依序填入步驟1看到的發票號碼，會員編號，歸戶認證 碼以及發票月份", 3, 15, "https://eci.tradevan.com.tw/APSSIC/gov/gov001!toQueryPage.action?qry.companyun=24941832", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityShopee.this, "依序填入步驟1看到的發票號碼，會員編號，歸戶認證碼以及發票月份", new int[]{R.drawable.img_member_shopee_step_2});
            }
        });
        setHelpLinkText(stepViews[2], "在發票查詢與歸戶查詢發票後，點選任一發票，點擊“載具歸戶”的綠色按鈕 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityShopee.this, "在發票查詢與歸戶查詢發票後，點選任一發票，點擊“載具歸戶”的綠色按鈕", new int[]{R.drawable.img_member_shopee_step_3});
            }
        });
        // A plain text step with no link and no tutorial dialog.
        setTextView(stepViews[3], "在財政部電子發票整合服務平台，請選擇歸戶至手機條碼，輸入手機號碼，驗證碼，完成歸戶");
        // Index 6 is the middle of the three spaces after the five-character lead phrase, which is
        // where the icon goes.
        setIconSpan(stepViews[4], "點擊右上角   按鈕檢查是否已同步到App", 6);
    }
}
