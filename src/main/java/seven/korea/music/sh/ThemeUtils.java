package seven.korea.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** The resource id a theme attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /** The colour a theme attribute gives, or 0 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.data;
        return 0;
    }

    /** The background colour of a theme style. */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The accent half-way to the background: dimmed, for controls that are off. */
    public static int inactiveColor(int background, int accent) {
        return Color.rgb((Color.red(background) + Color.red(accent)) / 2,
                (Color.green(background) + Color.green(accent)) / 2,
                (Color.blue(background) + Color.blue(accent)) / 2);
    }
}
