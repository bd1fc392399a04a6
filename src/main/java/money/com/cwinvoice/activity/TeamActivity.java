/*
 * Shows the static team layout, with the theme style applied before inflation and the toolbar
 * tinted in the theme's primary colour. The back icon only finishes the activity.
 */
package money.com.cwinvoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.feature.ThemeManager;

import money.com.cwinvoice.R;

/**
 * The team page opened from the about screen. It takes no extras; the page is activity_team under
 * a toolbar in the theme colour.
 */
public class TeamActivity extends AppCompatActivity {

    public RelativeLayout toolbar;
    public ImageView backIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so the layout inflates with this style.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_team);

        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.iv_back);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
