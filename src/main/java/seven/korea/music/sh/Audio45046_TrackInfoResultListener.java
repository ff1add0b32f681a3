package seven.korea.music.sh;

final class Audio45046_TrackInfoResultListener implements TrackInfoListener {
  final Audio45046 activity;

  final AudioItem audioItem;

  Audio45046_TrackInfoResultListener(Audio45046 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(Audio45046.GETTING_TRACK_INFO_DIALOG_ID);
    activity.clearTrackInfoState();
    activity.trackInfoTitle = audioItem.title;
    // A null result still opens the track-info dialog, with artist, album and year set to empty
    // strings so no earlier track's values remain.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;

      activity.trackInfoAlbum = trackInfo.album;

      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.refreshTrackInfoViews();
    // The flag is set before the track-info dialog is shown.
    activity.showingTrackInfo = true;
    activity.dismissTrackInfoDialogs();
    activity.showDialog(Audio45046.TRACK_INFO_DIALOG_ID);
  }
}
