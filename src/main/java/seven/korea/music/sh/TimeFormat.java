/*
 * Formats a millisecond count as minutes and two-digit seconds; negatives show as 0:00, and
 * minutes never roll over into hours.
 */
package seven.korea.music.sh;

public final class TimeFormat {
    private TimeFormat() { }

    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
