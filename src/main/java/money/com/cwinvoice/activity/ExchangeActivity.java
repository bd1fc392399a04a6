/*
 * An invoice prize-checking screen for Android: the user taps up to three digits, and the activity
 * compares them against the winning numbers stored for a draw period, showing the result as text,
 * a dialog, a vibration and optional sounds. Winning numbers for a period come from a stored
 * preference string that loadPeriod splits into four lists and showWinningNumbers renders.
 * initPeriod chooses the first period to show, and the arrow buttons step one period back or
 * forward while hiding themselves. The sound setting is persisted, and an achievement broadcast
 * receiver lives from onCreate to onDestroy.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.feature.DialogUtils;
import app.feature.PrizeChecker;
import app.feature.SoundEffectPlayer;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.receiver.MessageReceiver;
import money.com.cwinvoice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all screen state in instance fields shared by the listeners: the typed digits, the current
 * period key and the four prize lists that checkWinning reads and loadPeriod replaces.
 */
public class ExchangeActivity extends Activity {
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public ImageView backButton;
    public TextView prizeListButton;
    public ImageView leftArrow;
    public ImageView rightArrow;
    public TextView periodText;
    public TextView superPrizeText;
    public TextView specialPrizeText;
    public TextView firstPrizeText;
    public TextView extraPrizeText;
    public ImageView soundButton;
    public TextView inputField;
    public TextView resultText;
    public TextView digit0Button;
    public TextView digit1Button;
    public TextView digit2Button;
    public TextView digit3Button;
    public TextView digit4Button;
    public TextView digit5Button;
    public TextView digit6Button;
    public TextView digit7Button;
    public TextView digit8Button;
    public TextView digit9Button;
    public TextView clearButton;
    public ImageView backspaceButton;

    /**
     * Mirrors the stored "exchange_isSound" preference and gates both digit sounds and result
     * sounds.
     */
    public boolean soundEnabled;

    /**
     * Period key used both as the preference key for that period's numbers and as input to the
     * AppUtil period-stepping helpers.
     */
    public String currentPeriod;
    /**
     * Holds zero to three typed digits; a check runs exactly when it reaches three.
     */
    public String inputDigits;
    public List<String> superNumbers;       // 特別獎
    public List<String> specialNumbers;     // 特獎
    public List<String> firstPrizeNumbers;  // 頭獎
    public List<String> extraNumbers;       // 加開六獎

    public SoundEffectPlayer soundPlayer;

    // ═══ 成就系統 ═══
    public MessageReceiver achievementReceiver;

    public static String className = ExchangeActivity.class.getSimpleName();

    /**
     * Theme is applied before setContentView so the inflated layout resolves the theme's
     * attributes; the lists and input are set empty before initPeriod so that display and checking
     * work even when no period is stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 強制套用主題
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_exchange);

        toolbar = findViewById(R.id.toolbar);
        toolbarWallpaper = findViewById(R.id.iv_toolbar_wallpaper);
        backButton = findViewById(R.id.iv_back);
        prizeListButton = findViewById(R.id.tv_prize_list);
        leftArrow = findViewById(R.id.iv_exchange_left);
        rightArrow = findViewById(R.id.iv_exchange_right);
        periodText = findViewById(R.id.tv_exchange_period);
        superPrizeText = findViewById(R.id.tv_super_prize_str);
        specialPrizeText = findViewById(R.id.tv_special_prize_str);
        firstPrizeText = findViewById(R.id.tv_first_prize_str);
        extraPrizeText = findViewById(R.id.tv_extra_prize_str);
        soundButton = findViewById(R.id.iv_exchange_sound);
        inputField = findViewById(R.id.tv_exchange_input_field);
        resultText = findViewById(R.id.tv_exchange_result);
        digit0Button = findViewById(R.id.btn_exchange_0);
        digit1Button = findViewById(R.id.btn_exchange_1);
        digit2Button = findViewById(R.id.btn_exchange_2);
        digit3Button = findViewById(R.id.btn_exchange_3);
        digit4Button = findViewById(R.id.btn_exchange_4);
        digit5Button = findViewById(R.id.btn_exchange_5);
        digit6Button = findViewById(R.id.btn_exchange_6);
        digit7Button = findViewById(R.id.btn_exchange_7);
        digit8Button = findViewById(R.id.btn_exchange_8);
        digit9Button = findViewById(R.id.btn_exchange_9);
        clearButton = findViewById(R.id.btn_exchange_clear);
        backspaceButton = findViewById(R.id.btn_exchange_back);

        // ═══ 套用主題色 ═══
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        // The prize lists start empty, so a check made before any period loads falls through to
        // the no-win branch.
        inputField.setText("");
        superNumbers = new ArrayList<>();
        specialNumbers = new ArrayList<>();
        firstPrizeNumbers = new ArrayList<>();
        extraNumbers = new ArrayList<>();

        superPrizeText.setText("");
        specialPrizeText.setText("");
        firstPrizeText.setText("");
        extraPrizeText.setText("");

        inputDigits = "";
        soundPlayer = new SoundEffectPlayer(this, 2);
        // Sound defaults to on when the preference has never been written; the icon is set to
        // match.
        soundEnabled = AppHelper.getBooleanPref(this, "exchange_isSound", true);
        soundButton.setImageResource(soundEnabled ? R.drawable.sound_on : R.drawable.sound_off);
        initPeriod();

        setupListeners();

        // ═══ 註冊成就廣播接收器 ═══
        achievementReceiver = new MessageReceiver(this);
        // The receiver registered here is unregistered in onDestroy, so the two calls stay paired
        // across the activity's lifetime.
        IntentFilter filter = new IntentFilter();
        filter.addAction("money.com.cwinvoice.ACHIEVEMENT");
        registerReceiver(achievementReceiver, filter);
    }

    /**
     * Only request code 700 is handled: its result code is passed on to this activity's caller and
     * the screen closes; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 700:
                setResult(resultCode);
                finish();
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate has assigned the receiver.
        if (achievementReceiver != null) {
            unregisterReceiver(achievementReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Logs a screen view each time the page returns to the foreground, not only on first creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(this, "對獎器頁面");
    }
    
    // === 對獎核心 ===

    public View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The digit comes from the tapped button's label, so each digit button's text must be
            // exactly one digit.
            String digit = ((TextView) v).getText().toString();

            if (soundEnabled) {
                soundPlayer.playAmountSound(digit);
            }

            // Appends while fewer than three digits are held; the third digit triggers the check.
            // Example: "12" plus "3" gives "123", which is checked and the result shown.
            if (inputDigits.length() < 3) {
                inputDigits += digit;
                if (inputDigits.length() == 3) {
                    checkWinning(inputDigits);
                    resultText.setVisibility(View.VISIBLE);
                }
            } else {
                // A fourth tap starts a new entry instead of extending it: with "123" held,
                // tapping "4" leaves "4" and hides the old result.
                inputDigits = digit;
                resultText.setVisibility(View.INVISIBLE);
            }

            inputField.setText(inputDigits);
        }
    };

    /**
     * Walks all four prize lists in order (super, special, first, extra) with no early exit, so
     * every match shows its own dialog, and the last matching category sets the final result text
     * and colour. Example: if "123" ends both a first-prize and an extra number, two dialogs
     * appear and the text ends as the first/extra style.
     */
    public final void checkWinning(String input) {
        Analytics.logEvent(this, "對獎器對獎");
        boolean isWin = false;

        // 檢查特別獎
        for (int i = 0; i < superNumbers.size(); i++) {
            // Each comparison uses PrizeChecker.endsWithDigits with length 3 against the stored
            // full number.
            if (PrizeChecker.endsWithDigits(3, superNumbers.get(i), input)) {
                isWin = true;
                resultText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                resultText.setText("注意！");
                playResultFeedback("10");
                DialogUtils.showMessageDialog(this, "",
                        "對中特別獎" + superNumbers.get(i) + "末三碼，號碼全對中1000萬");
            }
        }

        // 檢查特獎
        for (int i = 0; i < specialNumbers.size(); i++) {
            if (PrizeChecker.endsWithDigits(3, specialNumbers.get(i), input)) {
                isWin = true;
                resultText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                resultText.setText("注意！");
                playResultFeedback("10");
                DialogUtils.showMessageDialog(this, "",
                        "對中特獎" + specialNumbers.get(i) + "末三碼，號碼全對中200萬");
            }
        }

        // 檢查頭獎
        for (int i = 0; i < firstPrizeNumbers.size(); i++) {
            if (PrizeChecker.endsWithDigits(3, firstPrizeNumbers.get(i), input)) {
                isWin = true;
                resultText.setTextColor(ContextCompat.getColor(this, R.color.textRed));
                resultText.setText("中獎");
                playResultFeedback("6");
                DialogUtils.showMessageDialog(this, "",
                        "對中頭獎" + firstPrizeNumbers.get(i) + "，最少得 200 元，有機會中更多！");
            }
        }

        // 檢查加開六獎
        for (int i = 0; i < extraNumbers.size(); i++) {
            if (PrizeChecker.endsWithDigits(3, extraNumbers.get(i), input)) {
                isWin = true;
                resultText.setTextColor(ContextCompat.getColor(this, R.color.textRed));
                resultText.setText("中獎");
                playResultFeedback("6");
                DialogUtils.showMessageDialog(this, "",
                        "對中加開六獎" + extraNumbers.get(i) + "，恭喜獲得 200 元！");
            }
        }

        // Only when no list produced a match is the grey no-win text shown and the "0" feedback
        // played.
        if (isWin == false) {
            resultText.setTextColor(ContextCompat.getColor(this, R.color.colorLightGray));
            resultText.setText("沒中");
            playResultFeedback("0");
        }
    }

    // === UI ===

    public final void showWinningNumbers() {

        // Super and special numbers are joined with " / " as plain text; first and extra numbers
        // use spannable builders so part of each number can be coloured.
        StringBuilder superPrizeStringBuilder = new StringBuilder();
        StringBuilder specialPrizeStringBuilder = new StringBuilder();
        SpannableStringBuilder firstPrizeSpannableStringBuilder = new SpannableStringBuilder();
        SpannableStringBuilder extraPrizeSpannableStringBuilder = new SpannableStringBuilder();

        for (int i = 0 ; i < superNumbers.size(); i++) {
            superPrizeStringBuilder.append(superNumbers.get(i));
            if (i != superNumbers.size() - 1) {
                superPrizeStringBuilder.append(" / ");
            }
        }

        for (int i = 0 ; i < specialNumbers.size(); i++) {
            specialPrizeStringBuilder.append(specialNumbers.get(i));
            if (i != specialNumbers.size() - 1) {
                specialPrizeStringBuilder.append(" / ");
            }
        }

        // 頭獎號碼末三碼標紅（每組 8 碼加上 " / " 共 11 字元）
        for (int i = 0 ; i < this.firstPrizeNumbers.size(); i++) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#d10b23"));
            firstPrizeSpannableStringBuilder.append(firstPrizeNumbers.get(i));
            // Span offsets assume every first-prize entry is 8 characters, which loadPeriod
            // enforces: the stride is 8 + 3 for " / " = 11, and offsets 5 to 8 cover the last
            // three digits. Example: the second number (i = 1) starts at 11, so the span is 16 to
            // 19.
            firstPrizeSpannableStringBuilder.setSpan(foregroundColorSpan, 5 + (11 * i), 5 + (11 * i) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (i != this.firstPrizeNumbers.size() - 1) {
                firstPrizeSpannableStringBuilder.append(" / ");
            }
        }

        for (int i = 0 ; i < this.extraNumbers.size(); i++) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#d10b23"));
            extraPrizeSpannableStringBuilder.append(extraNumbers.get(i));
            // Extra numbers are 3 characters each, so the stride is 3 + 3 = 6 and the span 0 to 3
            // of each group colours the whole number. Example: i = 2 colours offsets 12 to 15.
            extraPrizeSpannableStringBuilder.setSpan(foregroundColorSpan, 0 + (6* i), 0 + (6* i) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (i != this.extraNumbers.size() - 1) {
                extraPrizeSpannableStringBuilder.append(" / ");
            }
        }

        superPrizeText.setText(superPrizeStringBuilder);
        specialPrizeText.setText(specialPrizeStringBuilder);
        firstPrizeText.setText(firstPrizeSpannableStringBuilder);
        extraPrizeText.setText(extraPrizeSpannableStringBuilder);
    }

    /**
     * Wires every button once; the ten digit buttons share one listener, which appends the tapped
     * label.
     */
    public final void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prizeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent prizeListIntent = new Intent(ExchangeActivity.this, PrizeListActivity.class);
                startActivity(prizeListIntent);
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInput();
                // Stepping back hides the left arrow's container and shows the right one, so
                // navigation moves only one period away from the period set by initPeriod.
                currentPeriod = AppUtil.getPreviousPeriodKey(currentPeriod);
                loadPeriod(currentPeriod);
                ((View) rightArrow.getParent()).setVisibility(View.VISIBLE);
                ((View) v.getParent()).setVisibility(View.INVISIBLE);
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInput();
                // Mirrors the left arrow: after stepping forward, the right container hides and
                // the left one shows again.
                currentPeriod = AppUtil.getNextPeriod(currentPeriod);
                loadPeriod(currentPeriod);
                ((View) leftArrow.getParent()).setVisibility(View.VISIBLE);
                ((View) v.getParent()).setVisibility(View.INVISIBLE);
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is persisted immediately so the next launch of the screen reads the
                // new value.
                soundEnabled = !soundEnabled;
                AppHelper.putBooleanPref(ExchangeActivity.this, "exchange_isSound", soundEnabled);
                soundButton.setImageResource(soundEnabled ? R.drawable.sound_on : R.drawable.sound_off);
            }
        });

        digit0Button.setOnClickListener(digitClickListener);
        digit1Button.setOnClickListener(digitClickListener);
        digit2Button.setOnClickListener(digitClickListener);
        digit3Button.setOnClickListener(digitClickListener);
        digit4Button.setOnClickListener(digitClickListener);
        digit5Button.setOnClickListener(digitClickListener);
        digit6Button.setOnClickListener(digitClickListener);
        digit7Button.setOnClickListener(digitClickListener);
        digit8Button.setOnClickListener(digitClickListener);
        digit9Button.setOnClickListener(digitClickListener);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits = "";
                inputField.setText("");
                resultText.setVisibility(View.INVISIBLE);

                // Clearing always happens; only the analytics event is skipped when AppHelper
                // reports the tap as debounced.
                if (!AppHelper.isShortTapDebounced()) {
                    Analytics.logEvent(ExchangeActivity.this, "對獎器清除鍵");
                }
            }
        });

        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on empty input changes nothing, but the analytics check below still
                // runs.
                if (!inputDigits.isEmpty()) {
                    inputDigits = inputDigits.substring(0, inputDigits.length() - 1);
                    inputField.setText(inputDigits);
                    resultText.setVisibility(View.INVISIBLE);
                }

                if (!AppHelper.isSecondTapDebounced()) {
                    Analytics.logEvent(ExchangeActivity.this, "對獎器Back鍵");
                }
            }
        });
    }

    /**
     * Three cases: the starting period is stored (load it, show the left arrow only if the
     * previous period is also stored); only the previous period is stored (load that and return,
     * leaving arrow visibility as the layout sets it); neither is stored (show a message and hide
     * the left arrow).
     */
    public void initPeriod() {
        currentPeriod = AppUtil.getPreviousPeriod();
        if (AppUtil.hasPreference(this, currentPeriod)) {
            loadPeriod(currentPeriod);
            if (AppUtil.hasPreference(this, AppUtil.getPreviousPeriodKey(currentPeriod))) {
                ((View) leftArrow.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) leftArrow.getParent()).setVisibility(View.INVISIBLE);
            }
        } else {
            // The early return here skips the final line that hides the right arrow's container.
            if (AppUtil.hasPreference(this, AppUtil.getPreviousPeriodKey(currentPeriod))) {
                currentPeriod = AppUtil.getPreviousPeriodKey(currentPeriod);
                loadPeriod(currentPeriod);
                return;
            } else {
                // With nothing stored the prize texts stay empty, so every check reports no win.
                periodText.setText("尚未取得近期開獎號碼(請開啟網路並重啟App)");
                ((View) leftArrow.getParent()).setVisibility(View.INVISIBLE);
            }
        }
        ((View) rightArrow.getParent()).setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by both arrow listeners so that a half-typed entry or an old result never carries
     * over to another period.
     */
    public final void clearInput() {
        inputDigits = "";
        inputField.setText("");
        resultText.setVisibility(View.INVISIBLE);
    }

    /**
     * Codes "10" and "6" vibrate with the pattern wait 200 ms, buzz 150 ms, wait 100 ms, buzz 150
     * ms, with no repeat; "0" does not vibrate.
     */
    public final void playResultFeedback(final String resultCode) {
        if(!resultCode.equals("0")) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{200, 150, 100, 150}, -1);
        }

        // The sound plays 500 ms later on the main thread: "6" plays the win sound, "0" the no-win
        // sound, and "10" plays no sound, only vibration.
        if(soundEnabled) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(resultCode.equals("6")) {
                        soundPlayer.playFmPrizeYesSound();
                    } else if(resultCode.equals("0")) {
                        soundPlayer.playFmPrizeNoSound();
                    }
                }
            }, 500);
        }
    }

    /**
     * The period label is updated for any period, but the lists are rebuilt only when a value is
     * stored under that key and it matches currentPeriod; all shown callers pass currentPeriod.
     */
    public final void loadPeriod(String period) {
        periodText.setText(AppUtil.toMonthRange(period));
        if (AppUtil.hasPreference(this, period) && period.equals(currentPeriod)) {
            superNumbers = new ArrayList<String>();
            specialNumbers = new ArrayList<String>();
            firstPrizeNumbers = new ArrayList<String>();
            extraNumbers = new ArrayList<String>();

            // The stored value is space-separated: the first token is the super number, the second
            // is the special number, and the rest are classified by length.
            String[] parts = AppHelper.getStringPref(ExchangeActivity.this, period, "").split(" ");

            superNumbers.add(parts[0]);
            specialNumbers.add(parts[1]);

            // Tokens of length 8 become first-prize numbers and tokens of length 3 become extra
            // numbers; tokens of any other length are dropped, which keeps the span offsets in
            // showWinningNumbers correct.
            for (int i = 2; i < parts.length; i++) {
                if (parts[i].length() == 8) {
                    firstPrizeNumbers.add(parts[i]);
                } else if (parts[i].length() == 3) {
                    extraNumbers.add(parts[i]);
                }
            }

            showWinningNumbers();
        }
    }
}
