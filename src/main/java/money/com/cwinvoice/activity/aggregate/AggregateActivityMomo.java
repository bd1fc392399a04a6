/*
 * Sets up the shared aggregation screen for one shop's member carrier. The base class asks the
 * overridden getters for the layout, the carrier filter code and the account name. onCreate binds
 * the views, fills the step array and then writes four steps: an external link, two tutorial
 * dialogs and an icon hint. The step array must be filled by createStepViews before any slot is
 * indexed, because its slots start out null.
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

public class AggregateActivityMomo extends AbstractAggregateActivity {

    public static final String TAG = AggregateActivityMomo.class.getSimpleName();
    @Override
    public String getAccountName() {
        return "Momo會員載具";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        return null;
    }

    @Override
    public String getCarrierTypeFilter() {
        return "ER0015";
    }

    /**
     * The length sets the step count. onCreate uses slots 0 to 3, so adding or removing a step
     * means changing this length as well.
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
        
        tv_title.setText("新增momo");
        tv_subtitle.setText("momo會員載具歸戶流程：");
        tv_subtitle.setTextColor(Color.parseColor( "#173c76" ));

        // Link bounds 3 to 13: a two-character verb and a space fill indices 0 to 2, so the
        // ten-character site name runs from index 3 to 12 and ends just before 13.
        setLinkText(stepViews[0], "登入 電腦版momo購物網 ", 3, 13, "https://www.momoshop.com.tw/mypage/MemberCenter.jsp");
        setHelpLinkText(stepViews[1], "會員中心 > 個人帳戶管理 > 電子發票載具歸戶 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityMomo.this, "會員中心 > 個人帳戶管理 > 電子發票載具歸戶", new int[]{R.drawable.img_member_momo_step_2});
            }
        });
        setHelpLinkText(stepViews[2], "在財政部電子發票整合服務平台，請選擇歸戶至手機條碼，輸入手機號碼，驗證碼，完成歸戶 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepTutorialDialog dialog = new StepTutorialDialog();
                dialog.showTutorialDialog(AggregateActivityMomo.this, "請選擇歸戶至手機條碼，輸入手機號碼，驗證碼", new int[]{R.drawable.img_member_pchome_step_3_1, R.drawable.img_member_pchome_step_3_2});
            }
        });

        // Index 6 is the middle of the three spaces after the five-character lead phrase, the slot
        // kept open for the button icon.
        setIconSpan(stepViews[3], "點擊右上角   按鈕檢查是否已同步到App", 6);
    }
}
