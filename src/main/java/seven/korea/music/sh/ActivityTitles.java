package seven.korea.music.sh;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their place in activity_000_classes. */
public final class ActivityTitles {
    private ActivityTitles() { }

    /** The screen's label from the manifest; the app's name for an index that is not listed. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
