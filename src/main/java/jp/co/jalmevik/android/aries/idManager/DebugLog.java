/*
 * Wraps android.util.Log so each call takes a tag source and a message, replacing a null source or
 * message with the text "(null)". The tag is the simple class name: the object's runtime class for
 * the Object overloads, the given class for the Class overloads. For an instance of an anonymous
 * class, getSimpleName returns an empty string, so those calls log under an empty tag. Verbose and
 * debug output appear only while IdManagerConfig.IS_DEBUG is true, and that flag is set by
 * IdManagerUnityBrigde.initializeApplicationValues. Info, warn and error always log.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.util.Log;

/**
 * android用ログ出力ユーティリティークラスです。
 *
 */
public final class DebugLog {

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のverboseログを出力します。<br/>
     * IdManagerConfig.IS_DEBUGがtrueの場合のみ出力されます。
     *
     * @param object
     * @param msg
     */
    public static void v(Object object, String msg) {
        // The flag is read on each call, so changing IS_DEBUG at run time takes effect on the next
        // call.
        if (IdManagerConfig.IS_DEBUG) {
            // A Class object passed through a variable of type Object lands in this overload and
            // is tagged "Class", not with the class's own name.
            String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
            String message = (msg == null) ? "(null)" : msg;
            Log.v(tag, message);
        }
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のverboseログを出力します。<br/>
     * IdManagerConfig.IS_DEBUGがtrueの場合のみ出力されます。
     *
     * @param cls
     * @param msg
     */
    public static void v(Class<?> cls, String msg) {
        if (IdManagerConfig.IS_DEBUG) {
            String tag = (cls == null) ? "(null)" : cls.getSimpleName();
            String message = (msg == null) ? "(null)" : msg;
            Log.v(tag, message);
        }
    }

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のdebugログを出力します。<br/>
     * IdManagerConfig.IS_DEBUGがtrueの場合のみ出力されます。
     *
     * @param object
     * @param msg
     */
    public static void d(Object object, String msg) {
        if (IdManagerConfig.IS_DEBUG) {
            String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
            String message = (msg == null) ? "(null)" : msg;
            Log.d(tag, message);
        }
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のdebugログを出力します。<br/>
     * IdManagerConfig.IS_DEBUGがtrueの場合のみ出力されます。
     *
     * @param cls
     * @param msg
     */
    public static void d(Class<?> cls, String msg) {
        if (IdManagerConfig.IS_DEBUG) {
            // A Class argument selects this overload, so DebugLog.d(CryptoUtils.class, ...) logs
            // under the tag "CryptoUtils".
            String tag = (cls == null) ? "(null)" : cls.getSimpleName();
            String message = (msg == null) ? "(null)" : msg;
            Log.d(tag, message);
        }
    }

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のinfoログを出力します。<br/>
     *
     * @param object
     * @param msg
     */
    public static void i(Object object, String msg) {
        // Unlike v and d, this is not gated by IS_DEBUG and still logs when the flag is false.
        String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.i(tag, message);
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のinfoログを出力します。<br/>
     *
     * @param cls
     * @param msg
     */
    public static void i(Class<?> cls, String msg) {
        String tag = (cls == null) ? "(null)" : cls.getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.i(tag, message);
    }

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のwarnログを出力します。<br/>
     *
     * @param object
     * @param msg
     */
    public static void w(Object object, String msg) {
        String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.w(tag, message);
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のwarnログを出力します。<br/>
     *
     * @param cls
     * @param msg
     */
    public static void w(Class<?> cls, String msg) {
        String tag = (cls == null) ? "(null)" : cls.getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.w(tag, message);
    }

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のerrorログを出力します。<br/>
     *
     * @param object
     * @param msg
     */
    public static void e(Object object, String msg) {
        String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.e(tag, message);
    }

    /**
     * 引数で指定されたObject、メッセージを使用して、android用のerrorログを出力します。<br/>
     *
     * @param object
     * @param msg
     * @param t
     */
    public static void e(Object object, String msg, Throwable t) {
        String tag = (object == null) ? "(null)" : object.getClass().getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        // Log.e receives the Throwable and appends its stack trace to the message.
        Log.e(tag, message, t);
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のerrorログを出力します。<br/>
     *
     * @param cls
     * @param msg
     */
    public static void e(Class<?> cls, String msg) {
        String tag = (cls == null) ? "(null)" : cls.getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.e(tag, message);
    }

    /**
     * 引数で指定されたClass、メッセージを使用して、android用のerrorログを出力します。<br/>
     *
     * @param cls
     * @param msg
     * @param t
     */
    public static void e(Class<?> cls, String msg, Throwable t) {
        String tag = (cls == null) ? "(null)" : cls.getSimpleName();
        String message = (msg == null) ? "(null)" : msg;
        Log.e(tag, message, t);
    }

}
