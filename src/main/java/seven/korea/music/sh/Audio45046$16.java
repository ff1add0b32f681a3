package seven.korea.music.sh;

final class Audio45046$16 implements MetadataTask.Listener {
  final seven.korea.music.sh.Audio45046 outer;

  final seven.korea.music.sh.AudioItem audioItem;

  Audio45046$16(seven.korea.music.sh.Audio45046 outer, seven.korea.music.sh.AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStatus(String html, int statusCode) {
    // Only status codes -3 and -1 keep the returned HTML on the outer activity; any other code
    // leaves lastHtml unchanged.
    if (statusCode == -3 || statusCode == -1)
      outer.lastHtml = html;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    outer.showTrackInfo(audioItem, metadata);
  }
}
