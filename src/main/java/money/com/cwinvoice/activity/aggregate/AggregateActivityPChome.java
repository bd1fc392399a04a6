/*
 * Sets up the shared aggregation screen for another shop's member carrier. The base class reads
 * the layout, the filter code and the account name from the getters. onCreate binds the views,
 * fills the four-slot step array and writes each step in turn: a link combined with a tutorial,
 * two tutorial-only steps and an icon hint. Each tutorial is a StepTutorialDialog built on click
 * with its own caption and image set.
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

public class AggregateActivityPChome extends AbstractAggregateActivity {

    public static final String TAG = AggregateActivityPChome.class.getSimpleName();
    @Override
    public String getAccountName() {
        return "會員載具-PChome";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        return null;
    }

    @Override
    public String getCarrierTypeFilter() {
        return "EJ0010";
    }

    /**
     * Four slots, one for each step written in onCreate. createStepViews fills them, so it has to
     * run before any index is used.
     */
    public TextView[] stepViews = new TextView[4];

    @Override
    public int getLayoutResId() {
        return R.layout.activity_aggregate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        createStepViews(stepViews);
        
        tv_title.setText("新增PChome");
        tv_subtitle.setText("PChome會員載具歸戶流程：");
        tv_subtitle.setTextColor(Color.parseColor( "#173c76" ));

        // Bounds 3 to 12 span the site name: a two-character verb and a space come first, then the
        // nine characters of the site name fill indices 3 to 11. The rest of the line is plain
        // text, with the tutorial attached as well.
        setLinkAndHelpText(stepViews[0], "登入 電腦版PCHome  > 顧客中心 > 常見問題Q & A > 發票問題 > Q3.第3點的「統一發票處理流程」", 3, 12, "https://mall.pchome.com.tw/", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                // The empty caption leaves the dialog's title text blank, while the two images
                // still page through the first step.
                dialog.showTutorialDialog(AggregateActivityPChome.this, "", new int[]{R.drawable.img_member_pchome_step_1_1, R.drawable.img_member_pchome_step_1_2});
            }
        });

        setHelpLinkText(stepViews[1], "統一發票處理流程說明頁第4點 > 點擊「按此」的文字連結。", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityPChome.this, "說明頁第4點 > 點擊「按此」的文字連結。", new int[]{R.drawable.img_member_pchome_step_2});
            }
        });

        setHelpLinkText(stepViews[2], "在財政部電子發票整合服務平台，請選擇歸戶至手機條碼，輸入手機號碼，驗證碼，完成歸戶 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityPChome.this, "請選擇歸戶至手機條碼，輸入手機號碼，驗證碼", new int[]{R.drawable.img_member_pchome_step_3_1, R.drawable.img_member_pchome_step_3_2});
            }
        });

        // Index 6 falls on the middle of the three spaces after the five-character lead phrase,
        // where the button icon is placed.
        setIconSpan(stepViews[3], "點擊右上角   按鈕檢查是否已同步到App", 6);
    }
}
