/*
 * Rebuilds a circular clip path on every draw from the current size, then draws the image inside
 * it.
 */
package money.com.cwinvoice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its picture cut to the largest circle that fits the view, for avatars
 * loaded by Glide.
 */
public class AvatarView extends AppCompatImageView {

    public Path clipPath = new Path();

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // For example, a 100 by 80 view gets a circle of radius 40 centred at (50, 40), so the
        // wider side is cropped.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
