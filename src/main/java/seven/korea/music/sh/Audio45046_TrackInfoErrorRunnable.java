/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * got.
 */
package seven.korea.music.sh;

import android.widget.Toast;

final class Audio45046_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio45046 activity;

  Audio45046_TrackInfoErrorRunnable(Audio45046 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio45046.GETTING_TRACK_INFO_DIALOG_ID);

    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
