/*
 * Shows the track-info dialog for an item whose metadata could not be read, with title and
 * description from the item and every other field blank.
 */
package seven.korea.music.sh;

final class Audio45046_EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio45046 activity;

  final AudioItem audioItem;

  Audio45046_EmptyTrackInfoRunnable(Audio45046 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio45046.GETTING_TRACK_INFO_DIALOG_ID);

    activity.clearTrackInfoState();

    activity.dismissTrackInfoDialogs();

    // Artist, album, year and stream text are emptied so that an earlier track's values are not
    // shown.
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;

    activity.refreshTrackInfoViews();

    activity.showingTrackInfo = true;

    activity.showDialog(Audio45046.TRACK_INFO_DIALOG_ID);
  }
}
