/*
 * Configures the shared aggregate screen for the LINE STORE member carrier with four step rows.
 * The overrides supply the account name, carrier type filter and layout, and name no next
 * activity. onCreate binds the views, sets the titles, recolours the subtitle and fills the steps.
 * Step 1 combines a web link with a tutorial tap; steps 2 and 3 are help links to screenshots, and
 * step 4 carries the inline icon.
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

// LINE 載具
public class AggregateActivityLine extends AbstractAggregateActivity {

    public static final String simpleName = AggregateActivityLine.class.getSimpleName();

    /**
     * Four slots for the four steps filled in onCreate; indices 0 to 3 are all used.
     */
    public TextView[] stepViews = new TextView[4];

    @Override
    public String getAccountName() {
        return "LINE Store\u6703\u54e1\u8f09\u5177"; // LINE Store會員載具
    }

    @Override
    public String getCarrierTypeFilter() {
        return "EG0150";
    }

    @Override
    public Class<? extends NfcCardActivity> getNextActivityClass() {
        // Returns no class, so no NFC activity is offered for this carrier.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_aggregate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        createStepViews(stepViews);

        tv_title.setText("\u65b0\u589eLINE STORE"); // 新增LINE STORE
        tv_subtitle.setText("LINE STORE\u6703\u54e1\u8f09\u5177\u6b78\u6236\u6d41\u7a0b\uff1a");  // LINE STORE會員載具歸戶流程：
        // Color.parseColor throws IllegalArgumentException on a malformed string. This value is a
        // fixed six-digit hex code, and it overrides the layout's subtitle colour on this screen
        // only.
        tv_subtitle.setTextColor(Color.parseColor("#173c76"));

        // setLinkAndHelpText takes a target address together with a click listener, so this row
        // both links out and opens a tutorial. The dialog title drops the trailing space that the
        // label has.
        setLinkAndHelpText(stepViews[0], "\u767b\u5165 \u96fb\u8166\u7248LINE STORE ", 3, 16, "https://store.line.me/", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityLine.this, "\u767b\u5165 \u96fb\u8166\u7248LINE STORE", new int[] {
                        R.drawable.img_member_line_step_1
                });
            }
        });

        // The label ends in a space, but the dialog title does not, so they are separate literals
        // to keep in step.
        setHelpLinkText(stepViews[1], "\u53f3\u4e0a\u89d2\u500b\u4eba\u9801\u9762 > \u96fb\u5b50\u767c\u7968\u6b78\u6236 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StepTutorialDialog().showTutorialDialog(AggregateActivityLine.this, "\u53f3\u4e0a\u89d2\u500b\u4eba\u9801\u9762 > \u96fb\u5b50\u767c\u7968\u6b78\u6236", new int[] {
                        R.drawable.img_member_line_step_2
                });
            }
        });

        setHelpLinkText(stepViews[2], "\u5728\u8ca1\u653f\u90e8\u96fb\u5b50\u767c\u7968\u6574\u5408\u670d\u52d9\u5e73\u53f0\uff0c\u8acb\u9078\u64c7\u6b78\u6236\u81f3\u624b\u6a5f\u689d\u78bc\uff0c\u8f38\u5165\u624b\u6a5f\u865f\u78bc\uff0c\u9a57\u8b49\u78bc\uff0c\u5b8c\u6210\u6b78\u6236 ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title is shorter than the step 3 label above, so the two texts differ
                // by design and are edited separately. Two screenshots follow in array order.
                new StepTutorialDialog().showTutorialDialog(AggregateActivityLine.this, "\u8acb\u9078\u64c7\u6b78\u6236\u81f3\u624b\u6a5f\u689d\u78bc\uff0c\u8f38\u5165\u624b\u6a5f\u865f\u78bc\uff0c\u9a57\u8b49\u78bc", new int[] {
                        R.drawable.img_member_pchome_step_3_1,
                        R.drawable.img_member_pchome_step_3_2
                });
            }
        });

        // Offset 6 is the middle of the three spaces after the first five characters (offsets 0 to
        // 4, spaces 5 to 7).
        setIconSpan(stepViews[3], "\u9ede\u64ca\u53f3\u4e0a\u89d2   \u6309\u9215\u6aa2\u67e5\u662f\u5426\u5df2\u540c\u6b65\u5230App", 6);
    }
}
