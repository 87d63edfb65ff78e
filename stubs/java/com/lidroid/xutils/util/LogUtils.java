// Stand-in for xUtils 2 (not served by any registry): static log helpers gated by allow* flags, written from this app's calls.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Unlike xUtils, which also logs through v, w and wtf and has Throwable overloads of d and i, this
 * stub has only d, e and i, so allowV, allowW and allowWtf gate nothing.
 */
public class LogUtils {

    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
    public static boolean allowW = true;
    public static boolean allowWtf = true;

    /** When set, messages go to this logger instead of android.util.Log. */
    public static CustomLogger customLogger;

    public interface CustomLogger {
        void d(String tag, String content);

        void d(String tag, String content, Throwable tr);

        void e(String tag, String content);

        void e(String tag, String content, Throwable tr);

        void i(String tag, String content);

        void i(String tag, String content, Throwable tr);

        void v(String tag, String content);

        void v(String tag, String content, Throwable tr);

        void w(String tag, String content);

        void w(String tag, String content, Throwable tr);

        void w(String tag, Throwable tr);

        void wtf(String tag, String content);

        void wtf(String tag, String content, Throwable tr);

        void wtf(String tag, Throwable tr);
    }

    private LogUtils() {
    }

    public static void d(String content) {
        if (!allowD) return;
        String tag = callerTag();
        if (customLogger != null) {
            customLogger.d(tag, String.valueOf(content));
        } else {
            Log.d(tag, String.valueOf(content));
        }
    }

    public static void e(String content) {
        if (!allowE) return;
        String tag = callerTag();
        if (customLogger != null) {
            customLogger.e(tag, String.valueOf(content));
        } else {
            Log.e(tag, String.valueOf(content));
        }
    }

    public static void e(String content, Throwable tr) {
        if (!allowE) return;
        String tag = callerTag();
        if (customLogger != null) {
            customLogger.e(tag, String.valueOf(content), tr);
        } else {
            Log.e(tag, String.valueOf(content), tr);
        }
    }

    public static void i(String content) {
        if (!allowI) return;
        String tag = callerTag();
        if (customLogger != null) {
            customLogger.i(tag, String.valueOf(content));
        } else {
            Log.i(tag, String.valueOf(content));
        }
    }

    /** "SimpleClassName.method(line)" of the code that called the public method. */
    private static String callerTag() {
        // xUtils puts its customTagPrefix in front of this tag when one is set; this stub has no
        // prefix.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) return "LogUtils";
        StackTraceElement caller = stack[2];
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
    }
}
