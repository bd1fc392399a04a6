/*
 * Settings screen for the app lock code stored in the "key_user_lock_number" preference. The
 * switch reflects whether a code is stored. Turning it on opens SettingLockActivity in "Setting"
 * mode, turning it off clears the code, and the change-code row opens it in "Change" mode.
 * onResume re-reads the preference, so the switch and row match whatever SettingLockActivity saved
 * or left empty.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.ThemeManager;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

public class LockActivity extends AppCompatActivity {

    public RelativeLayout lockLayout, toolbar;
    public RelativeLayout changeCodeLayout;
    public ImageView backIcon;
    public Switch lockSwitch;

    /**
     * Runs before setupListeners, so setting the initial state does not fire the switch listener.
     * When a code is stored, the change row keeps its layout visibility.
     */
    public final void initLockSwitch() {
        String lock = AppHelper.getStringPref(this, "key_user_lock_number", "");
        if (AppHelper.isBlankOrDefault(lock)) {
            lockSwitch.setChecked(false);
            changeCodeLayout.setVisibility(View.GONE);
        } else {
            lockSwitch.setChecked(true);
        }
    }

    public final void setupListeners() {
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        changeCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LockActivity.this, SettingLockActivity.class);
                i.putExtra("Mode", "Change");
                startActivity(i);
            }
        });

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Enabling only opens SettingLockActivity; if no code is saved there, onResume
                // turns the switch back off.
                if(b){
                    Intent i = new Intent(LockActivity.this, SettingLockActivity.class);
                    i.putExtra("Mode", "Setting");
                    startActivity(i);
                }else{
                    AppHelper.putStringPref(LockActivity.this, "key_user_lock_number"
                            , "");
                    // b is false in this branch, so this always hides the change row.
                    changeCodeLayout.setVisibility((b) ? View.VISIBLE : View.GONE);
                }
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public final void findViews() {
        lockLayout = findViewById(R.id.rl_lock);
        changeCodeLayout = findViewById(R.id.rl_change_code);
        backIcon = findViewById(R.id.iv_back);
        lockSwitch = findViewById(R.id.switch_lock);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_lock);
        findViews();
        initLockSwitch();
        setupListeners();
    }

    /**
     * Listeners are attached by now, so if this changes the checked state the switch listener also
     * runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        String lockNum = AppHelper.getStringPref(LockActivity.this, "key_user_lock_number", "");
        lockSwitch.setChecked(!lockNum.equals(""));
        changeCodeLayout.setVisibility(lockNum.equals("") ? View.GONE : View.VISIBLE);
    }


}
