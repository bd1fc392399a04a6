/*
 * Shows and edits the signed-in member's profile (nickname, avatar, e-mail and an app lock number)
 * and offers a logout action. Name and avatar index are read from preferences into userName and
 * avatorNum, changed through two dialogs and sent together by saveProfile, which redraws the views
 * on success; each change also claims a bonus through InvoiceApi.claimBonus. The lock state lives
 * in the "key_user_lock_number" preference and is re-read on every resume, since setting or
 * changing it happens in SettingLockActivity. Leaving by the toolbar back button or system back
 * returns RESULT_OK, carrying either a logout flag or the current name and avatar index.
 */
package money.com.cwinvoice.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.feature.AchievementQueue;
import app.feature.AvatarSelectDialog;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.UserSession;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

import org.json.JSONObject;

public class MemberSettingActivity extends AppCompatActivity {
    /**
     * Avatar index chosen in the dialog. It starts from the "userAvator" preference, default 0, is
     * sent with every profile save and is returned to the caller.
     */
    public int avatorNum;
    public ImageView backButton;
    /**
     * Set only by the confirmed logout dialog. It switches finishWithResult from returning the
     * profile to returning the logout flag.
     */
    public boolean loggingOut = false;
    public CardView logoutCV;
    public ImageView memberAvator;
    public CardView memberAvatorCV;
    public TextView memberMail;
    public TextView memberName;
    public CardView memberNameCV;
    public RelativeLayout passwordChangeLayout;
    public CardView passwordChangeTV;
    public Switch passwordSwitch;
    public RelativeLayout toolbar;
    /**
     * Current nickname. It starts from the "userName" preference and changes only when the name
     * dialog is confirmed with non-blank text.
     */
    public String userName;

    public final void finishWithResult() {
        Intent intent = new Intent();
        // The two result shapes are exclusive. A logout result carries only "logout" set to true;
        // otherwise the caller gets "name" and "avatorNum" holding the field values, which are set
        // before saveProfile is sent.
        if (this.loggingOut) {
            intent.putExtra("logout", true);
        } else {
            intent.putExtra("name", this.userName);
            intent.putExtra("avatorNum", this.avatorNum);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void initListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberSettingActivity.this.finishWithResult();
            }
        });
        this.memberNameCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberSettingActivity.this.showNameDialog();
            }
        });
        this.logoutCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isShortTapDebounced()) {
                    // The tap only opens the confirmation. loggingOut is set and the screen closes
                    // only on the positive button; cancel leaves everything as it is.
                    new AlertDialog.Builder(MemberSettingActivity.this).setTitle("系統提示").setMessage("確定要登出嗎").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MemberSettingActivity.this.loggingOut = true;
                            MemberSettingActivity.this.finishWithResult();
                        }
                    }).setNegativeButton("取消", null).show();
                }
            }
        });
        this.passwordChangeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MemberSettingActivity.this, SettingLockActivity.class);
                intent.putExtra("Mode", "Change");
                MemberSettingActivity.this.startActivity(intent);
            }
        });
        this.passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch on only opens SettingLockActivity in "Setting" mode and the
                // switch stays checked meanwhile. onResume later resets it from the stored lock
                // number, so if none was stored by then it is unchecked again.
                if (isChecked) {
                    Intent intent = new Intent(MemberSettingActivity.this, SettingLockActivity.class);
                    intent.putExtra("Mode", "Setting");
                    MemberSettingActivity.this.startActivity(intent);
                    return;
                }
                // Turning it off clears the stored lock number to an empty string, which
                // updatePasswordLockState treats as no lock.
                AppHelper.putStringPref(MemberSettingActivity.this, "key_user_lock_number", "");
                MemberSettingActivity.this.passwordChangeLayout.setVisibility(View.GONE);
            }
        });
        this.memberAvatorCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberSettingActivity.this.showAvatarDialog();
            }
        });
    }

    public final void loadProfile() {
        this.userName = AppHelper.getStringPref(this, "userName", "");
        this.avatorNum = AppHelper.getIntPref(this, "userAvator", 0);
        // Callers can ask for either dialog to open at once. With both extras true, both are
        // opened, the name dialog first.
        boolean openNameDialog = getIntent().getBooleanExtra("setName", false);
        boolean openAvatarDialog = getIntent().getBooleanExtra("setAvator", false);
        if (openNameDialog) {
            showNameDialog();
        }
        if (openAvatarDialog) {
            showAvatarDialog();
        }
    }

    public final void initViews() {
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.memberAvator = (ImageView) findViewById(R.id.iv_avator);
        this.memberName = (TextView) findViewById(R.id.tv_name);
        this.memberMail = (TextView) findViewById(R.id.tv_mail);
        this.memberNameCV = (CardView) findViewById(R.id.cv_name);
        this.memberAvatorCV = (CardView) findViewById(R.id.cv_avator);
        this.logoutCV = (CardView) findViewById(R.id.cv_logout);
        this.passwordSwitch = (Switch) findViewById(R.id.sw_password);
        this.passwordChangeTV = (CardView) findViewById(R.id.cv_passwordChange);
        this.passwordChangeLayout = (RelativeLayout) findViewById(R.id.rl_passwordChange);
        this.toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    public final void sendSettingUpdate(String bonusId, String task) {
        // Both settings bonuses go through here with a count of 1; a failed claim shows nothing.
        InvoiceApi.claimBonus(this, bonusId, true, UserSession.getAccessToken(this), task, 1, new InvoiceApi.StringCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    AchievementQueue.showAchievementToastNow(MemberSettingActivity.this, message);
                }
            }
        });
    }

    public final void updatePasswordLockState() {
        String lockNumber = AppHelper.getStringPref(this, "key_user_lock_number", "");
        // An empty stored lock number hides the change row and unchecks the switch. Otherwise the
        // row is shown and the switch is checked.
        if (AppHelper.isBlankOrDefault(lockNumber)) {
            this.passwordChangeLayout.setVisibility(View.GONE);
            this.passwordSwitch.setChecked(false);
            return;
        }
        this.passwordChangeLayout.setVisibility(View.VISIBLE);
        this.passwordSwitch.setChecked(true);
    }

    public final void updateViews() {
        this.memberName.setText(this.userName);
        // The image comes from the "avatorUrl" preference, not from avatorNum, made absolute by
        // AppHelper.toAbsoluteUrl. The default avatar is the placeholder while Glide loads it.
        String avatarUrl = AppHelper.getStringPref(this, "avatorUrl", "");
        // Glide.with throws for a destroyed activity. updateViews also runs from the save
        // callback, so this check skips the image load once the screen is destroyed.
        if (!AppHelper.isActivityDestroyed(this)) {
            Glide.with(this).load(AppHelper.toAbsoluteUrl(avatarUrl)).placeholder(R.drawable.icon_default_avatar).into(this.memberAvator);
        }
        this.memberMail.setText(AppHelper.getStringPref(this, "keyCWC_email", ""));
        updatePasswordLockState();
    }

    public final void saveProfile() {
        // Every save sends both the avatar index and the name, so a name change resends the
        // current avatar and an avatar change resends the current name.
        InvoiceApi.setUserProfile(this, this.avatorNum, this.userName, new InvoiceApi.JsonCallback() {
            @Override
            public void onResult(final boolean success, JSONObject response) {
                // runOnUiThread moves the toasts and view updates onto the main thread. On success
                // the name, avatar, e-mail and lock state are redrawn; on failure only a toast is
                // shown.
                MemberSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            AppHelper.showToast(MemberSettingActivity.this, "修改設定成功");
                            MemberSettingActivity.this.updateViews();
                            return;
                        }
                        AppHelper.showToast(MemberSettingActivity.this, "修改設定失敗");
                    }
                });
            }
        });
    }

    public final void showAvatarDialog() {
        new AvatarSelectDialog(this).showDialog(new AvatarSelectDialog.OnAvatarSelectListener() {
            @Override
            public void onSelect(int avatarIndex) {
                // The new index is stored before the bonus claim and the save, so saveProfile
                // sends it.
                MemberSettingActivity.this.avatorNum = avatarIndex;
                MemberSettingActivity.this.sendSettingUpdate("9HDL", "super_achieve_set_avator");
                MemberSettingActivity.this.saveProfile();
            }
        });
    }

    public final void showNameDialog() {
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        editText.setHint("最長10個字");
        // LengthFilter stops input at 10 characters, matching the hint.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // The EditText is wrapped in a FrameLayout so its 20 dp left and right margins take effect
        // inside the dialog.
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = layoutParams.leftMargin = AppHelper.dpToPx(this, 20);
        editText.setLayoutParams(layoutParams);
        frameLayout.addView(editText);
        new AlertDialog.Builder(this).setTitle("會員暱稱").setMessage("輸入您要修改的會員暱稱").setView(frameLayout).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Blank input leaves the name unchanged and sends neither the save nor the bonus
                // claim.
                if (!AppHelper.isBlankOrDefault(editText.getText().toString())) {
                    MemberSettingActivity.this.userName = editText.getText().toString();
                    MemberSettingActivity.this.saveProfile();
                    MemberSettingActivity.this.sendSettingUpdate("4G45", "super_achieve_set_name");
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    @Override
    public void onBackPressed() {
        // System back returns the same result as the toolbar back button.
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_member_setting);
        // Views are found first, and the profile is loaded before updateViews shows it. Listeners
        // are attached last, so the setChecked call in updatePasswordLockState does not fire the
        // switch listener during setup, which would open the lock screen or clear the stored
        // number.
        initViews();
        loadProfile();
        updateViews();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the lock number after SettingLockActivity returns, so the switch and the change
        // row match what was stored.
        updatePasswordLockState();
    }
}
