/*
 * Configures the shared aggregate screen for the credit-card carrier. The overrides give the base
 * class its account name, carrier type filter, layout and next activity, and onCreate fills four
 * step rows. The subtitle says binding is done on the Ministry of Finance website, so step 1 opens
 * a web page and no NFC activity is named.
 */
package money.com.cwinvoice.activity.aggregate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import app.ui.base.NfcCardActivity;
import app.feature.StepTutorialDialog;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.AbstractAggregateActivity;

// 信用卡載具
public class AggregateActivityCreditCard extends AbstractAggregateActivity {

    public static final String simpleName = AggregateActivityCreditCard.class.getSimpleName();

    /**
     * Length 4 matches the indices 0 to 3 filled in onCreate, so adding a step means growing this
     * array as well.
     */
    public TextView[] stepViews = new TextView[4];

    @Override
    public String getAccountName() {
        return "\u4fe1\u7528\u5361\u8f09\u5177"; // 信用卡載具
    }

    @Override
    public String getCarrierTypeFilter() {
        return "EK0002";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        // Returns no class, unlike the EasyCard and iPass screens, which name their NFC
        // activities.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_aggregate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ButterKnife looks views up in the activity's content view, so this must follow
        // super.onCreate and come before tv_title, tv_subtitle or any step row is touched.
        ButterKnife.bind(this);

        // The array must be filled here before any of the set calls below dereference a slot.
        createStepViews(stepViews);

        tv_title.setText("\u65b0\u589e\u4fe1\u7528\u5361"); // 新增信用卡
        tv_subtitle.setText("\u76ee\u524d\u4fe1\u7528\u5361\u6b78\u6236\u9700\u8981\u5230\u8ca1\u653f\u90e8\u7db2\u7ad9\u624d\u80fd\u5b8c\u6210\u5594\uff0c\u4ee5\u4e0b\u70ba\u64cd\u4f5c\u6b65\u9a5f\uff1a"); // 目前信用卡歸戶需要到財政部網站才能完成喔，以下為操作步驟：

        setLinkText(stepViews[0], "\u524d\u5f80 \u8ca1\u653f\u90e8\u96fb\u5b50\u767c\u7968\u6574\u5408\u670d\u52d9\u5e73\u53f0\u7db2\u7ad9", 3, 18, "https://www.einvoice.nat.gov.tw/APMEMBERVAN/GeneralCarrier/GeneralCarrierMgt");

        // The help link builds a new StepTutorialDialog on each tap and shows a single screenshot
        // for this step.
        setHelpLinkText(stepViews[1], "\u767b\u5165\u5f8c\u5728\u6b78\u6236\u8a2d\u5b9a\u8f38\u5165\u4fe1\u7528\u5361\u5361\u865f\u3001\u8eab\u5206\u8b49\u672b\u56db\u78bc\u3001\u751f\u65e5\u56db\u78bc(\u4f8b\u5982: 0126)\uff0c\u4e26\u8f38\u5165\u8f09\u5177\u540d\u7a31 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityCreditCard.this, "\u8f38\u5165\u8cc7\u8a0a", new int[] {
                        R.drawable.img_credit_step_2
                });
            }
        });

        // Step 3 is plain text with no link or dialog.
        setTextView(stepViews[2], "\u5728\u8ca1\u653f\u90e8\u96fb\u5b50\u767c\u7968\u6574\u5408\u670d\u52d9\u5e73\u53f0\uff0c\u8acb\u9078\u64c7\u6b78\u6236\u81f3\u624b\u6a5f\u689d\u78bc\uff0c\u8f38\u5165\u624b\u6a5f\u865f\u78bc\uff0c\u9a57\u8b49\u78bc\uff0c\u5b8c\u6210\u6b78\u6236");

        // Offset 6 is passed with the text. The first five characters take offsets 0 to 4 and the
        // three spaces take 5 to 7, so 6 is the middle space.
        setIconSpan(stepViews[3], "\u9ede\u64ca\u53f3\u4e0a\u89d2   \u6309\u9215\u6aa2\u67e5\u662f\u5426\u5df2\u540c\u6b65\u5230App", 6);
    }
}
