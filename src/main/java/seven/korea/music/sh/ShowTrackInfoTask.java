package seven.korea.music.sh;

import android.os.AsyncTask;

/**
 * A track-info fetch, run off the main thread. The screen holds the running one and cancels it;
 * a cancelled task reports nothing.
 */
public abstract class ShowTrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
