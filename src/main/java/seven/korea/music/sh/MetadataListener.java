package seven.korea.music.sh;

/**
 * Hears a MetadataTask: the stream server's figures, or that they could not be had.
 */
public interface MetadataListener {
    void showMetadata(StreamMetadata metadata);

    void showError();
}
