/*
 * Reads the player type from a private preferences file, where it is kept as the enum constant's
 * name; an unknown stored name makes valueOf throw.
 */
package seven.korea.music.sh;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() { }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("seven.korea.music.sh.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
