package seven.korea.music.sh;

final class Audio45046$17 implements TrackInfoListener {
  final seven.korea.music.sh.Audio45046 outer;

  final seven.korea.music.sh.AudioItem audioItem;

  Audio45046$17(seven.korea.music.sh.Audio45046 outer, seven.korea.music.sh.AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.clearTrackInfoState();
    outer.trackInfoTitle = audioItem.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings so no
    // earlier track's values remain.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;

      outer.trackInfoAlbum = trackInfo.album;

      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.refreshTrackInfoViews();
    // The flag is set before dialog 2 is shown.
    outer.showingTrackInfo = true;
    outer.dismissTrackInfoDialogs();
    outer.showDialog(2);
  }
}
