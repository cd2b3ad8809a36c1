// Small stand-in for the BadgeView library (q.rorbin.badgeview), written for this app.
package q.rorbin.badgeview;

import android.view.View;

/** A small text badge drawn over a target view. Setters return the badge so calls chain. */
public interface Badge {

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setShowShadow(boolean showShadow);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);

    Badge setBadgeText(String text);

    String getBadgeText();

    void hide(boolean animate);
}
