/*
 * Stand-in for the outside logging bridge mewlogger.bridge.Log, which no registry serves: it hands
 * each line on to android.util.Log. A tag that is not a String is named by its class.
 */
package mewlogger.bridge;

public final class Log {
    private static final String DEFAULT_TAG = "mewlogger";

    private static String tag(Object tag) {
        return (tag instanceof String) ? (String) tag : tag.getClass().getSimpleName();
    }

    public static void d(String msg) {
        android.util.Log.d(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(DEFAULT_TAG, msg);
    }

    public static void d(Object tag, String msg) {
        android.util.Log.d(tag(tag), msg);
    }

    public static void w(Object tag, String msg) {
        android.util.Log.w(tag(tag), msg);
    }

    public static void e(Object tag, String msg) {
        android.util.Log.e(tag(tag), msg);
    }
}
