package seven.korea.music.sh;

final class Audio45046_StreamMetadataListener implements MetadataTask.Listener {
  final Audio45046 activity;

  final AudioItem audioItem;

  Audio45046_StreamMetadataListener(Audio45046 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStatus(String html, int statusCode) {
    // Only status codes -3 and -1 keep the returned HTML on the activity; any other code
    // leaves lastHtml unchanged.
    if (statusCode == -3 || statusCode == -1)
      activity.lastHtml = html;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    activity.showTrackInfo(audioItem, metadata);
  }
}
