package seven.korea.music.sh;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's helper: this app sets no ad network ("none"), so no ad is loaded
 * into the layout and there is nothing to refresh.
 */
public final class AdHelper {
    private AdHelper() { }

    public static void loadAds(Activity activity, LinearLayout adLayout) { }

    public static void refresh() { }
}
