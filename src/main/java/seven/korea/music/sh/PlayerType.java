package seven.korea.music.sh;

/** How tracks reach the player: streamed from where they are. */
public enum PlayerType {
    STREAM
}
