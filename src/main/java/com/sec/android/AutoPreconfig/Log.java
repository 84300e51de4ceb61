/*
 * Passes error, debug and info messages to android.util.Log and, when asked, also appends them
 * with a timestamp to /efs/imei/ap.log through APFileWriter. The two-argument forms never write
 * the file, so ordinary logging does no file I/O.
 */
package com.sec.android.AutoPreconfig;

public class Log {
    public static void e(String tag, String log) {
        e(tag, log, false);
    }

    public static void d(String tag, String log) {
        d(tag, log, false);
    }

    public static void i(String tag, String log) {
        i(tag, log, false);
    }

    public static void e(String tag, String log, boolean isLoggingFile) {
        android.util.Log.e(tag, log);
        if (isLoggingFile) {
            APFileWriter.writeToLogFile(log);
        }
    }

    public static void d(String tag, String log, boolean isLoggingFile) {
        android.util.Log.d(tag, log);
        if (isLoggingFile) {
            APFileWriter.writeToLogFile(log);
        }
    }

    public static void i(String tag, String log, boolean isLoggingFile) {
        android.util.Log.i(tag, log);
        if (isLoggingFile) {
            APFileWriter.writeToLogFile(log);
        }
    }
}
