/*
 * Reads and writes small state files under /efs/imei: the flag file ap_key.dat, mps_code.dat, an
 * optional delay in ap_delay.dat, and the timestamped log ap.log. All file access goes through
 * readEfsFile, writeEfsFile and removeEfsFile. These are static synchronized, so they share one
 * lock on the class and never overlap within the process. Errors are logged and swallowed, so
 * callers get a null read or an absent file instead of an exception.
 */
package com.sec.android.AutoPreconfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;

public class APFileWriter {
    private static String LOG_TAG = "AutoPreconfig";

    /**
     * Returns the first line without its terminator, or null when the file is missing, empty or
     * reading fails.
     */
    private static synchronized String readEfsFile(String path) {
        String str = null;
        BufferedReader objReader = null;

        try {
            objReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            str = objReader.readLine();
            objReader.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "This file doesn't exist.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO exception during reading/closing file");
            try {
                objReader.close();
            } catch (IOException e1) {
                Log.e(LOG_TAG, "IO exception during closing file");
            }
        }

        return str;
    }

    /**
     * Creates /efs/imei when needed and opens it for reading and searching by everyone, then
     * overwrites path, or adds to it when append is true. The file ends up readable and executable
     * by everyone but writable only by its owner. Its error messages use the two-argument Log
     * methods, which never write ap.log, so a failed log write cannot recurse.
     */
    private static synchronized void writeEfsFile(String path, String txt, boolean append) {
        BufferedWriter objWriter = null;
        File countImeiDir = new File("/efs/imei");

        try {
            if (!countImeiDir.isDirectory()) {
                Log.e(LOG_TAG, "No directoy, make imei directoy");
                countImeiDir.mkdirs();
            }

            if (!countImeiDir.setReadable(true, false)) {
                Log.e(LOG_TAG, "failed setreadable:" + countImeiDir.toString());
            }
            if (!countImeiDir.setExecutable(true, false)) {
                Log.e(LOG_TAG, "failed setexecutable:" + countImeiDir.toString());
            }

            objWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append)));
            objWriter.write(txt);

            File wEfsFile = new File(path);

            if (!wEfsFile.setReadable(true, false)) {
                Log.e(LOG_TAG, "failed setreadable:" + wEfsFile.toString());
            }

            if (!wEfsFile.setExecutable(true, false)) {
                Log.e(LOG_TAG, "failed setexecutable:" + wEfsFile.toString());
            }

            if (!wEfsFile.setWritable(true, true)) {
                Log.e(LOG_TAG, "failed setWritable:" + wEfsFile.toString());
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "io exception is occured during writing " + path);

        } finally {
            try {
                if (objWriter != null) {
                    objWriter.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Once ap_key.dat is gone, getEfsFlag returns null.
     */
    public static void removeEfsFlag() {
        removeEfsFile("/efs/imei/ap_key.dat");
        removeEfsFile("/efs/imei/ap.log");
    }

    public static synchronized void removeEfsFile(String path) {
        File fe = new File(path);
        if (fe.exists()) {
            if (fe.delete()) {
                Log.d(LOG_TAG, "Success to delete " + path);
            }
            else {
                Log.e(LOG_TAG, "Fail to delete " + path);
            }
        }
    }

    public static String getEfsFlag() {
        String readKey = APFileWriter.readEfsFile("/efs/imei/ap_key.dat");

        Log.d(LOG_TAG, "getEfsFlag(): " + readKey);

        return readKey;
    }

    /**
     * Nothing is written when eng is true; otherwise ap_key.dat holds "TRUE" or "SKIPPED".
     */
    public static void setEfsFlag(boolean eng, boolean flag) {
        if (!eng) {
            Log.d(LOG_TAG, "EfsFlag is set.");

            if (flag) {
                writeEfsFile("/efs/imei/ap_key.dat", "TRUE", false);
            }
            else {
                writeEfsFile("/efs/imei/ap_key.dat", "SKIPPED", false);
            }
        }
    }

    /**
     * Shares ap_key.dat with setEfsFlag and overwrites it, so getEfsFlag then returns this count
     * instead of TRUE or SKIPPED.
     */
    public static void setEfsFlagForCount(String count) {
        writeEfsFile("/efs/imei/ap_key.dat", count, false);
    }

    public static void setMpsCode(String mpsCode) {
        Log.d(LOG_TAG, "MpsCode is set to " + mpsCode);

        writeEfsFile("/efs/imei/mps_code.dat", mpsCode, false);
    }

    /**
     * The file's first line must be a whole number of seconds; when the file is missing there is
     * no wait.
     */
    public static void waitDelayTime() {
        String sec = readEfsFile("/efs/imei/ap_delay.dat");

        if (sec != null) {
            int delay = Integer.parseInt(sec);
    
            Log.d(LOG_TAG, "Delay is " + delay);

            // Wait one second per step, stop early when interrupted
            while (delay-- > 0) {
                try {
                    Log.d(LOG_TAG, "Delay left " + delay + " sec.");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Each call appends one line: the timestamp, a colon, the message and a newline.
     */
    public static void writeToLogFile(String str) {
        String msg = getCurrentTime() + ":" + str + "\n";

        writeEfsFile("/efs/imei/ap.log", msg, true);
    }

    public static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();

        // Calendar months start at 0, hence the +1. Fields are zero padded to a fixed width, with
        // milliseconds padded to three digits.
        String curTime = String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));

        return curTime;
    }
}
