/*
 * Configures the shared aggregate screen for the EasyCard carrier as a seven-step walkthrough at a
 * 7-11 ibon kiosk. The overrides supply the account name, carrier type filter, layout and
 * NFCActivityEasyCard as the next activity. onCreate binds the views, creates the step rows, and
 * fills each row. Steps 3 to 6 are help links, and a tap on each opens a StepTutorialDialog with
 * that step's screenshots. On devices that report NFC, the OK button is relabelled to lead back to
 * NFC sensing.
 */
package money.com.cwinvoice.activity.aggregate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import app.ui.base.NfcCardActivity;
import app.feature.StepTutorialDialog;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.AbstractAggregateActivity;

// 悠遊卡載具
public class AggregateActivityEasyCard extends AbstractAggregateActivity {

    public static final String simpleName = AggregateActivityEasyCard.class.getSimpleName();

    /**
     * Seven slots, one per step. Indices 0 to 6 are all assigned in onCreate, so the length and
     * the step count must change together.
     */
    public TextView[] stepViews = new TextView[7];

    @Override
    public String getAccountName() {
        return "\u60a0\u904a\u5361\u8f09\u5177"; // 悠遊卡載具
    }

    @Override
    public String getCarrierTypeFilter() {
        return "1K0001";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        // Unlike the credit-card, iCash and LINE screens, this one names an NFC activity, so the
        // card can also be read by tapping it on the phone.
        return NFCActivityEasyCard.class;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_aggregate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The bind must stay after super.onCreate, because btn_ok, tv_title and tv_subtitle are
        // read right below.
        ButterKnife.bind(this);

        createStepViews(stepViews);

        tv_title.setText("\u65b0\u589e\u60a0\u904a\u5361"); // 新增悠遊卡
        tv_subtitle.setText("\u76ee\u524d\u60a0\u904a\u5361\u6b78\u6236\u9700\u8981\u64cd\u4f5c7-11\u7684ibon\u624d\u80fd\u5b8c\u6210\u5594\uff0c\u4ee5\u4e0b\u70ba\u64cd\u4f5c\u6b65\u9a5f\uff1a"); // 目前悠遊卡歸戶需要操作7-11的ibon才能完成喔，以下為操作步驟：

        // Without NFC, btn_ok keeps whatever label the layout gives it; only NFC devices get the
        // back-to-NFC wording.
        if(AppHelper.hasNfc(this)) {
            btn_ok.setText("\u56de\u5230NFC\u611f\u61c9"); // 回到NFC感應
        }

        setTextView(stepViews[0], "\u524d\u5f807-11\u7684iBon\u751f\u6d3b\u4fbf\u5229\u7ad9");

        // The kiosk menu path is plain text with no dialog, even though it is the longest
        // instruction.
        setTextView(stepViews[1], "iBon\u9996\u9801 > \u751f\u6d3b\u670d\u52d9 > \u96fb\u5b50\u767c\u7968(\u4e2d\u734e\u67e5\u8a62) > \u8ca1\u653f\u90e8\u96fb\u5b50\u767c\u7968\u6574\u5408\u5e73\u53f0(\u4e2d\u734e\u67e5\u8a62) > \u8f09\u5177 (\u5361\u7247) \u6b78\u6236 > \u624b\u6a5f\u689d\u78bc");

        // Step 3 passes the same literal as both the link label and the dialog title, so a wording
        // change must be made in both places.
        setHelpLinkText(stepViews[2], "\u8f38\u5165\u624b\u6a5f\u865f\u78bc > \u4e0b\u4e00\u6b65 > \u8f38\u5165\u9a57\u8b49\u78bc(\u5bc6\u78bc) > \u4e0b\u4e00\u6b65 > \u540c\u610f\uff0c\u7e7c\u7e8c\u4e0b\u4e00\u6b65 > \u4e0b\u4e00\u6b65", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two drawables are shown in array order, first 3_1 and then 3_2.
                new StepTutorialDialog().showTutorialDialog(AggregateActivityEasyCard.this, "\u8f38\u5165\u624b\u6a5f\u865f\u78bc > \u4e0b\u4e00\u6b65 > \u8f38\u5165\u9a57\u8b49\u78bc(\u5bc6\u78bc) > \u4e0b\u4e00\u6b65 > \u540c\u610f\uff0c\u7e7c\u7e8c\u4e0b\u4e00\u6b65 > \u4e0b\u4e00\u6b65",
                        new int[] {
                                R.drawable.img_icash_easy_step_3_1,
                                R.drawable.img_icash_easy_step_3_2
                        });
            }
        });

        // 《選擇悠遊卡》連結 + step4圖
        setHelpLinkText(stepViews[3], "\u9078\u64c7\u60a0\u904a\u5361", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityEasyCard.this, "\u9078\u64c7\u60a0\u904a\u5361",
                        new int[] {
                                R.drawable.img_icash_easy_step_4
                        });
            }
        });

        // 《卡片放置感應區 > 下一步》連結 + step5圖
        setHelpLinkText(stepViews[4], "\u5361\u7247\u653e\u7f6e\u611f\u61c9\u5340 > \u4e0b\u4e00\u6b65", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityEasyCard.this, "\u5361\u7247\u653e\u7f6e\u611f\u61c9\u5340 > \u4e0b\u4e00\u6b65",
                        new int[] {
                                R.drawable.img_icash_easy_step_5
                        });
            }
        });

        // 《確認載具資訊後按「確認」完成歸戶》文字連結 + step6圖
        setHelpLinkText(stepViews[5], "\u78ba\u8a8d\u8f09\u5177\u8cc7\u8a0a\u5f8c\u6309\u300c\u78ba\u8a8d\u300d\u5b8c\u6210\u6b78\u6236", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityEasyCard.this, "\u78ba\u8a8d\u8f09\u5177\u8cc7\u8a0a\u5f8c\u6309\u300c\u78ba\u8a8d\u300d\u5b8c\u6210\u6b78\u6236",
                        new int[] {
                                R.drawable.img_icash_easy_step_6
                        });
            }
        });

        // Offset 6 is the middle of the three spaces after the first five characters (offsets 0 to
        // 4, spaces 5 to 7).
        setIconSpan(stepViews[6], "\u9ede\u64ca\u53f3\u4e0a\u89d2   \u6309\u9215\u6aa2\u67e5\u662f\u5426\u5df2\u540c\u6b65\u5230APP", 6);
    }
}
