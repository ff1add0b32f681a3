package seven.korea.music.sh;

final class Audio45046$18
  implements Runnable
{
  final seven.korea.music.sh.Audio45046 outer;

  final seven.korea.music.sh.AudioItem audioItem;

  Audio45046$18(seven.korea.music.sh.Audio45046 outer, seven.korea.music.sh.AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    outer.clearTrackInfoState();

    outer.dismissTrackInfoDialogs();

    outer.trackInfoTitle = audioItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;

    outer.refreshTrackInfoViews();

    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
