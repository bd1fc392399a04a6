/*
 * Shows a single drawable, named by an id passed in the starting intent, and closes when the image
 * is tapped.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import money.com.cwinvoice.R;

/**
 * One drawable over the whole screen. Its id comes in the extras as the int "resId"; a tap on the
 * image closes the screen.
 */
public class FullScreenImageActivity extends Activity {

    public ImageView image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        image = findViewById(R.id.iv_image);
        // The id is read once at creation, and Bundle.getInt gives 0 when "resId" is absent.
        image.setImageResource(getIntent().getExtras().getInt("resId"));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
