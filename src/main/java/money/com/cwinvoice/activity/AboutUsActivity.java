package money.com.cwinvoice.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.DialogUtils;
import app.feature.ThemeManager;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class AboutUsActivity extends AppCompatActivity {

    /**
     * Starts at 1 and is reset to 1, not 0, whenever a version tap is not counted as a quick
     * repeat.
     */
    public int easterEggCount = 1;

    public ImageView backButton;
    public RelativeLayout serviceLayout;
    public RelativeLayout officialLayout;
    public RelativeLayout serviceMailLayout;
    public RelativeLayout businessLayout;
    public RelativeLayout appVersionLayout;
    public RelativeLayout lawLayout;
    public RelativeLayout teamLayout;
    public RelativeLayout toolbar;
    public TextView versionText;

    private void onBackClicked(View view) {
        finish();
    }

    private void onOfficialClicked(View view) {
        AppHelper.openInBrowser(this, "https://www.receipts.example/");
    }

    private void onServiceMailClicked(View view) {
        AppHelper.sendContactEmail(this, "");
    }

    private void onSurveyClicked(View view) {
        AppHelper.openInBrowser(this, "https://www.surveycake.com/s/w4d6R");
    }

    /**
     * A tap counts only when isShortTapDebounced returns true; otherwise the count restarts at 1.
     * From 1, four counted taps in a row reach 5 and open the dialog. A sixth counted tap makes 6,
     * so the dialog does not open again until the count is reset.
     */
    private void onVersionClicked(View view) {
        if (AppHelper.isShortTapDebounced()) {
            easterEggCount++;
        } else {
            easterEggCount = 1;
        }

        if (easterEggCount == 5) {
            DialogUtils.showSendDataDialog(this);
        }
    }

    private void onLawClicked(View view) {
        DialogUtils.showCopyrightDialog(this, f -> {});
    }

    private void onTeamClicked(View view) {
        Intent intent = new Intent(this, TeamActivity.class);
        startActivity(intent);
    }
    public final void setClickListeners() {
        backButton.setOnClickListener((v) -> onBackClicked(v));
        serviceLayout.setOnClickListener((v -> { }));
        officialLayout.setOnClickListener((v) -> onOfficialClicked(v));
        serviceMailLayout.setOnClickListener((v) -> onServiceMailClicked(v));
        businessLayout.setOnClickListener((v) -> onSurveyClicked(v));
        appVersionLayout.setOnClickListener((v -> onVersionClicked(v)));
        lawLayout.setOnClickListener((v) -> onLawClicked(v));
        teamLayout.setOnClickListener((v) -> onTeamClicked(v));
    }
    public final void bindViews() {
        backButton = findViewById(R.id.iv_back);
        serviceLayout = findViewById(R.id.rl_service);
        officialLayout = findViewById(R.id.rl_official);
        serviceMailLayout = findViewById(R.id.rl_serviceMail);
        businessLayout = findViewById(R.id.rl_business);
        appVersionLayout = findViewById(R.id.rl_appversion);
        lawLayout = findViewById(R.id.rl_law);
        teamLayout = findViewById(R.id.rl_team);
        toolbar = findViewById(R.id.toolbar);
        versionText = findViewById(R.id.tv_version_name);

        // Init views stuff
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        // The version label is a literal string, not read from the package info.
        versionText.setText("4.92");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources.Theme theme = this.getTheme();
        // Applied before setContentView so the inflated views resolve their attributes against
        // this style.
        theme.applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_about_us);
        bindViews();
        setClickListeners();
    }
}
