/*
 * Walks the pattern through up to three stages kept in two fields: verifyingOld holds the screen
 * until the stored pattern is drawn, newPattern keeps the first drawing of the new one, and a
 * matching second drawing is written to prefs and ends the screen. Every stage runs from the
 * listener's onComplete through onPatternDrawn, and the other listener callbacks do nothing.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import app.feature.ThemeManager;
import app.prefs.AppHelper;

import java.util.List;

import money.com.cwinvoice.R;

/**
 * Takes the lock pattern and stores it in "key_user_lock_number", the string the lock dialog at
 * start-up compares with. The extra "Mode" is "Setting" for a new lock or "Change", which first
 * asks for the stored pattern. A new pattern is drawn twice and saved only when both match.
 */
public class SettingLockActivity extends AppCompatActivity {

    public RelativeLayout toolbar;
    public ImageView backIcon;
    public TextView hintText;
    public PatternLockView patternLockView;

    /**
     * True while a "Change" still waits for the stored pattern.
     */
    public boolean verifyingOld;
    /**
     * The first drawing of the new pattern, null until it is drawn.
     */
    public String newPattern;

    public final void findViews() {
        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.iv_back);
        hintText = findViewById(R.id.tv_hint);
        patternLockView = findViewById(R.id.pattern_lock_view);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    public final void setupListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // patternToString gives the same string form that is saved to prefs, so the plain
                // equals checks below compare like with like.
                onPatternDrawn(PatternLockUtils.patternToString(patternLockView, pattern));
            }

            @Override
            public void onCleared() {
            }
        });
    }

    private void onPatternDrawn(String pattern) {
        if (verifyingOld) {
            if (pattern.equals(AppHelper.getStringPref(this, "key_user_lock_number", ""))) {
                verifyingOld = false;
                hintText.setText("請繪製新的密碼圖形");
                // A correct old pattern clears the grid and moves on; newPattern is still null, so
                // the next drawing becomes its first copy.
                patternLockView.clearPattern();
            } else {
                hintText.setText("再試一次");
                // A wrong old pattern stays marked wrong and verifyingOld stays set, so the next
                // drawing is checked against the stored one again, with no limit on attempts.
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            }
        } else if (newPattern == null) {
            // Worked trace: A then A saves A; A then B goes back to the first drawing, so drawing
            // A, B, A saves nothing and the third A becomes a new first copy.
            newPattern = pattern;
            hintText.setText("請再繪製一次");
            patternLockView.clearPattern();
        } else if (newPattern.equals(pattern)) {
            // The pref is written only here, so leaving earlier keeps the stored pattern, even
            // after the old one was verified.
            AppHelper.putStringPref(this, "key_user_lock_number", pattern);
            AppHelper.showToast(this, "密碼設定完成");
            finish();
        } else {
            // A mismatch starts the new pattern over from its first drawing.
            newPattern = null;
            hintText.setText("兩次圖形不同，請重新繪製");
            patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_setting_lock);
        findViews();
        setupListeners();

        // Any Mode other than exactly "Change", a missing extra included, starts at the
        // new-pattern stage.
        verifyingOld = "Change".equals(getIntent().getStringExtra("Mode"));
        hintText.setText(verifyingOld ? "請繪製目前的密碼圖形" : "請繪製新的密碼圖形");
    }
}
