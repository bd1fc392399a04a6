// Stand-in for QBadgeView (q.rorbin:badgeview, not served by Maven Central):
// a number badge attached to a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge setBadgeNumber(int badgeNumber);

    int getBadgeNumber();

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offset, boolean isDpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge bindTarget(View view);

    View getTargetView();

    void hide(boolean animate);
}
