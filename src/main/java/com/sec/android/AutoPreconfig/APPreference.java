/*
 * Stores boolean flags in the private shared preferences file autopreconfig.settings. It always
 * goes through the application context, so every caller sees the same file. A flag reads false
 * until it has been set, and the public setters store true.
 */
package com.sec.android.AutoPreconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class APPreference {
    private static String LOG_TAG = "AutoPreconfig";

    /* Shared Preference */
    private static synchronized boolean getPreference(Context context, String key) {
        boolean isPref;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "autopreconfig.settings", Context.MODE_PRIVATE);
        isPref = pref.getBoolean(key, false);
        return isPref;
    }

    private static synchronized void setPreference(Context context, String key) {
    	setPreference(context, key, true);
    }

    private static synchronized void setPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                "autopreconfig.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, true);

        // commit writes synchronously and returns false on failure, which is only logged and never
        // reported to the caller.
        if (!edit.commit()) {
            Log.e(LOG_TAG, "SharedPreference failed to write.");
        }
    }

    public static boolean getPrefResultFlag(Context context) {
        boolean result = getPreference(context, "autopreconfig.key.preconfig_result");
        Log.d(LOG_TAG, "getPrefResultFlag(): " + result);
        return result;
    }

    public static void setPrefCscModemFlag(Context context) {
        setPreference(context, "autopreconfig.key.cscmodemsetting_done");
    }

    /**
     * When this is true, BootCompleteReceiver aborts the CSC modem setting broadcast after
     * recording it.
     */
    public static boolean getPrefCscModemBlockFlag(Context context) {
        boolean result = getPreference(context, "autopreconfig.key.cscmodemsetting_block");
        Log.d(LOG_TAG, "getPrefCscModemFlag(): " + result);
        return result;
    }

    public static void setPrefCscModemBlockFlag(Context context) {
        setPreference(context, "autopreconfig.key.cscmodemsetting_block");
    }
}
