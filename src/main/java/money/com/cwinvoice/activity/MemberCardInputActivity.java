/*
 * Lets the user confirm or type a member card's barcode number and display name before the card
 * moves on to the detail screen. The card arrives as a serializable "data" extra. onCreate finds
 * the views, wires the listeners and then binds the card, so the fields must be set by initViews
 * before bindData reads them. On confirm, the typed values are written back into the same card
 * object, a bonus claim is sent, and the updated card is passed to MemberCardDetailActivity under
 * the same "data" key.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.AchievementQueue;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.UserSession;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;
import money.com.cwinvoice.model.MemberCard;

public class MemberCardInputActivity extends AppCompatActivity {
    public Button confirmButton;
    public EditText barCodeInput;
    public EditText nameInput;
    public String barCode;
    public String name;
    public ImageView scanButton;
    public ImageView backButton;
    public TextView titleText;
    public RelativeLayout toolbar;
    public MemberCard memberCard;

    /**
     * Claims the add-member-card bonus with the session access token and a count of 1. Only a
     * successful reply shows the returned message as an achievement toast; a failed claim shows
     * nothing.
     */
    public final void addMemberCard() {
        InvoiceApi.claimBonus(this, "MSL5", true, UserSession.getAccessToken(this), "super_achieve_add_member_card", 1, new InvoiceApi.StringCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    AchievementQueue.showAchievementToastNow(MemberCardInputActivity.this, message);
                }
            }
        });
    }

    public final void bindData() {
        // The card must be present in the intent, because the next line dereferences it at once.
        this.memberCard = (MemberCard) getIntent().getSerializableExtra("data");
        this.barCodeInput.setText(this.memberCard.barCode);
        this.titleText.setText(this.memberCard.title);
        String savedName = this.memberCard.name;
        // A card whose saved name is null or empty shows its title as the editable name, so
        // confirming without edits saves the title as the name.
        if (savedName == null || savedName.equals("")) {
            this.nameInput.setText(this.memberCard.title);
        } else {
            this.nameInput.setText(this.memberCard.name);
        }
        // The theme colour is set first and then replaced by the card's own colour when one is
        // given. "FFFFFF" keeps the theme colour, so the toolbar does not turn white.
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        if (!AppHelper.isBlankOrDefault(this.memberCard.color) && !this.memberCard.color.equals("FFFFFF")) {
            // The stored colour has no leading "#", so "1E88E5" becomes "#1E88E5" for
            // Color.parseColor, which throws IllegalArgumentException for text it cannot parse.
            AppHelper.setStatusBarColorValue(getWindow(), this, Color.parseColor("#" + this.memberCard.color));
            this.toolbar.setBackgroundColor(Color.parseColor("#" + this.memberCard.color));
        }
    }

    public final void initListeners() {
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan icon only closes this screen, which returns to the activity beneath it
                // on the back stack.
                MemberCardInputActivity.this.finish();
            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is ignored whenever AppHelper.isShortTapDebounced returns true.
                if (!AppHelper.isShortTapDebounced()) {
                    MemberCardInputActivity.this.barCode = MemberCardInputActivity.this.barCodeInput.getText().toString();
                    MemberCardInputActivity.this.name = MemberCardInputActivity.this.nameInput.getText().toString();
                    // Both the number and the name are required. If either is blank the toast
                    // appears and nothing is saved or sent.
                    if (AppHelper.isBlankOrDefault(MemberCardInputActivity.this.barCode) || AppHelper.isBlankOrDefault(MemberCardInputActivity.this.name)) {
                        AppHelper.showToast(MemberCardInputActivity.this, "請輸入會員卡號碼");
                        return;
                    }
                    // The claim's outcome does not gate what follows: the detail screen opens
                    // whether or not the bonus succeeds.
                    MemberCardInputActivity.this.addMemberCard();
                    Analytics.logEvent(MemberCardInputActivity.this, "新增會員卡-" + MemberCardInputActivity.this.memberCard.title);
                    Intent intent = new Intent(MemberCardInputActivity.this, MemberCardDetailActivity.class);
                    // The edited values overwrite the card's fields before it goes into the
                    // intent, so the detail screen receives the user's number and name rather than
                    // the scanned or stored ones. This activity stays open underneath.
                    MemberCardInputActivity.this.memberCard.barCode = MemberCardInputActivity.this.barCode;
                    MemberCardInputActivity.this.memberCard.name = MemberCardInputActivity.this.name;
                    intent.putExtra("data", MemberCardInputActivity.this.memberCard);
                    MemberCardInputActivity.this.startActivity(intent);
                }
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberCardInputActivity.this.finish();
            }
        });
    }

    public final void initViews() {
        this.confirmButton = (Button) findViewById(R.id.btn_yes);
        this.barCodeInput = (EditText) findViewById(R.id.et_number);
        this.nameInput = (EditText) findViewById(R.id.et_name);
        this.scanButton = (ImageView) findViewById(R.id.iv_scan);
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.titleText = (TextView) findViewById(R.id.tv_title);
        this.toolbar = (RelativeLayout) findViewById(R.id.toolbar);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme style is applied before setContentView so the inflated layout uses the theme's
        // attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_member_card_input);
        initViews();
        initListeners();
        bindData();
    }
}
