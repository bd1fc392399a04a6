/*
 * Shows a fixed explanation of e-invoice carriers under a toolbar tinted with the current theme's
 * primary color. The only action is the back icon, which finishes the activity.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.ThemeManager;

import money.com.cwinvoice.R;

/**
 * Explanation of e-invoice carriers under a toolbar, opened from the carrier row of
 * EInvoiceQuestionFragment. The back icon closes it.
 */
public class EInvoiceDescViewController extends AppCompatActivity {

    public RelativeLayout toolbar;
    public ImageView backIcon;
    public TextView titleText;
    public TextView contentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme style goes on before setContentView, so the inflated views already take it.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_einvoice_desc);

        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        contentText = findViewById(R.id.tv_content);

        // The color is read once at creation, so a theme chosen while this screen is open does not
        // repaint it.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        // Title and body are fixed in code, not in the layout.
        titleText.setText("什麼是載具");
        contentText.setText("載具是存放電子發票的工具，例如手機條碼、悠遊卡、一卡通、信用卡或會員卡。"
                + "結帳時出示載具，發票就存在財政部電子發票平台，不必列印紙本。"
                + "把載具歸戶到手機條碼後，就能在這裡看到它的發票並自動對獎。");
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
