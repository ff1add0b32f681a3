package seven.korea.music.sh;

import android.app.Activity;

/** Stand-in for the ad network's settings: this app sets no ad network ("none"), so there is no ad config. */
public final class AdUtils {
    private AdUtils() { }

    public static Object getAdConfig(Activity activity) {
        return null;
    }
}
