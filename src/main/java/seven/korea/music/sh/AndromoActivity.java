package seven.korea.music.sh;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: a screen gives its content layout, its colours and its ads
 * decision, and the base puts them in place when it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag worked out once and then kept. */
    public static class CachedFlag {
        public boolean computed;
        public boolean value;
    }

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdsEnabled();

    protected abstract void setContentLayout();

    /** -1 for either colour means the theme's own. */
    protected abstract void applyColors(int foregroundColour, int backgroundColour);

    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        applyColors(-1, -1);
        if (isAdsEnabled())
            updateAds();
    }

    public void updateAds() { }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
