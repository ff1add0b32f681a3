package seven.korea.music.sh;

public final class EqualityUtils {
    private EqualityUtils() { }

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
