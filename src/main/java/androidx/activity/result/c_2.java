package androidx.activity.result;

/**
 * Builds the key fields that the native calls take: a key and its terminator.
 */
public final class c_2 {
    public static String c(String key, String terminator) {
        return key + terminator;
    }
}
