/*
 * Bottom sheet offering three help rows from one inflated layout. The carrier row opens
 * EInvoiceDescViewController. The other two rows each pass the host activity and a fixed subject
 * string to AppHelper.sendContactEmail. Views are looked up and wired in bindViews, which
 * onCreateView calls right after inflating.
 */
package analysis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.prefs.AppHelper;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.EInvoiceDescViewController;

public class EInvoiceQuestionFragment extends BottomSheetDialogFragment {
    public RelativeLayout formatErrorRow;
    public RelativeLayout otherRow;
    public RelativeLayout carrierRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the layout's root are not resolved
        // against container.
        View rootView = inflater.inflate(R.layout.fragment_member_card_question, null);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Must run on the freshly inflated view before any tap. Each listener reads getActivity() at
     * click time, not when it is attached.
     */
    public final void bindViews(View rootView) {
        carrierRow = rootView.findViewById(R.id.rl_carrier);
        formatErrorRow = rootView.findViewById(R.id.rl_format_error);
        otherRow = rootView.findViewById(R.id.rl_other);

        carrierRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EInvoiceDescViewController.class);
                startActivity(intent);
            }
        });

        formatErrorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.sendContactEmail(getActivity(), "會員卡格式錯誤");
            }
        });

        otherRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.sendContactEmail(getActivity(), "會員卡其他問題");
            }
        });
    }
}
