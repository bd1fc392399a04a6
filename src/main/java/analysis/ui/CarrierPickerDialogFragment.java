/*
 * Bottom sheet that lets the user pick one of eleven carrier options and reports the choice to the
 * host activity. onAttach takes the host as the CarrierPickerListener. onCreateView inflates the
 * layout, fills the view fields and sets the two NFC-dependent labels. onViewCreated then colours
 * the status bar and wires the clicks, so the fields are set before any listener is added. Each
 * row reports a fixed code from 1 to 11: codes 1 to 6 dismiss at once, codes 7 to 11 dismiss 400
 * ms later through postDismiss, and cancel closes the sheet without reporting anything.
 */
package analysis.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class CarrierPickerDialogFragment extends BottomSheetDialogFragment {

    public TextView cancelButton;
    /**
     * Option rows; setupClickListeners ties each row to one fixed code.
     */
    public RelativeLayout icashTab, debitCardTab, easyCardTab, ipassTab, creditCardTab,
            foreignCommerceTab, pxmarketTab;
    public RelativeLayout shopeeTab, pchomeTab, lineTab, momoTab;
    /**
     * Labels whose text depends on NFC support, set in onCreateView.
     */
    public TextView easyCardLabel, ipassLabel;
    /**
     * Receives the chosen code; onAttach sets it from the host context.
     */
    public CarrierPickerListener listener;

    /**
     * Runs after onCreateView, so the row fields are already assigned when setupClickListeners
     * reads them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        this.applyStatusBarColor(window);
        setupClickListeners();
    }

    /**
     * On API 21 and up, makes the status bar draw in colorPrimaryDark: the translucent flag is
     * cleared and system-bar background drawing is enabled, which the window needs before
     * setStatusBarColor has any effect. Older API levels leave the window unchanged, and an
     * IllegalStateException is logged as an analytics event instead of propagating.
     */
    public final void applyStatusBarColor(Window window) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            }
        } catch (IllegalStateException ex) {
            Analytics.logEvent(getContext(), "1.01 .CarrierPickerBottomSheetDialogFragment$9.run \n" +
                "BUG caught when: changeStatusBarColor()");
        }
    }

    /**
     * Dismisses after delay milliseconds on a Handler bound to the calling thread's looper, which
     * is the main thread when called from a click. By the time the runnable runs the sheet may
     * already be hidden or closing, so it dismisses only while the fragment is shown as a dialog,
     * visible and not being removed; an IllegalStateException from dismiss is logged instead of
     * thrown.
     */
    public final void postDismiss(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getShowsDialog()) {
                    if (!isVisible()) return;

                    if (!isRemoving()) {
                        try {
                            dismiss();
                        } catch (IllegalStateException ex) {
                            Analytics.logEvent(
                                getContext(), "1.01 .CarrierPickerBottomSheetDialogFragment$9.run \n" +
                                    "BUG caught when: dismissWithDelay()"
                            );
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Codes are fixed per row: 1 icash, 2 debit card, 3 easy card, 4 ipass, 5 credit card, 6
     * foreign commerce, 7 shopee, 8 pchome, 9 line, 10 momo, 11 pxmarket.
     */
    public final void setupClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports no code and goes through postDismiss with no delay, so it still
                // gets the visibility and removal checks.
                CarrierPickerDialogFragment.this.postDismiss(0);
            }
        });

        icashTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so the host receives the code while the
                // sheet is still attached.
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(1);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        debitCardTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(2);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        easyCardTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(3);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        ipassTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(4);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        creditCardTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(5);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        foreignCommerceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(6);
                CarrierPickerDialogFragment.this.dismiss();
            }
        });

        shopeeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 7 to 11 close 400 ms later through postDismiss, unlike codes 1 to 6, which
                // call dismiss directly.
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(7);
                CarrierPickerDialogFragment.this.postDismiss(400);
            }
        });

        pchomeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(8);
                CarrierPickerDialogFragment.this.postDismiss(400);
            }
        });

        lineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(9);
                CarrierPickerDialogFragment.this.postDismiss(400);
            }
        });

        momoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(10);
                CarrierPickerDialogFragment.this.postDismiss(400);
            }
        });

        pxmarketTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarrierPickerDialogFragment.this.listener.onCarrierSelected(11);
                CarrierPickerDialogFragment.this.postDismiss(400);
            }
        });
    }

    /**
     * The host context must implement CarrierPickerListener, otherwise a RuntimeException is
     * thrown, so a wrong host fails as soon as the sheet attaches rather than on the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CarrierPickerListener) {
            this.listener = (CarrierPickerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CarrierPickerListener");
        }
    }

    /**
     * Inflates the sheet and assigns every view field; the click listeners are added afterwards in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_carrier_picker, container, false);

        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        icashTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_icash);
        debitCardTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_debit_card);
        easyCardTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_easy_card);
        ipassTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_ipass);
        creditCardTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_credit_card);
        foreignCommerceTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_foreign_commerce);
        pxmarketTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_pxmarket);
        shopeeTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_shopee);
        pchomeTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_pchome);
        lineTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_line);
        momoTab = (RelativeLayout) view.findViewById(R.id.rl_carrier_momo);
        easyCardLabel = (TextView) view.findViewById(R.id.tv_easycard);
        ipassLabel = (TextView) view.findViewById(R.id.tv_ipass);


        // The easy card and ipass labels get the NFC wording only when AppHelper.hasNfc reports
        // support for the activity.
        if (AppHelper.hasNfc(getActivity())) {
            easyCardLabel.setText("悠遊卡載具（支援NFC感應）");
            ipassLabel.setText("一卡通載具（支援NFC感應）");
        } else {
            easyCardLabel.setText("悠遊卡載具");
            ipassLabel.setText("一卡通載具");
        }

        return view;
    }

    /**
     * Callback for the host; type is the fixed code of the chosen row, from 1 to 11.
     */
    public interface CarrierPickerListener {
        void onCarrierSelected(int type);
    }
}
