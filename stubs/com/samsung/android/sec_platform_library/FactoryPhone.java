/*
 * Stand-in for the platform's channel to the phone's modem, a device that is not rebuilt here.
 * Each raw OEM request is logged in hex and answered at once, as a modem that accepted it would:
 * the response Message goes to its target with no "error" in its data.
 */
package com.samsung.android.sec_platform_library;

import android.content.Context;
import android.os.Message;
import android.util.Log;

public class FactoryPhone {
    private static final String LOG_TAG = "FactoryPhone";

    public FactoryPhone(Context context) {
    }

    public void invokeOemRilRequestRaw(byte[] request, Message response) {
        StringBuilder hex = new StringBuilder();
        for (byte b : request) {
            hex.append(String.format("%02x ", b));
        }
        Log.i(LOG_TAG, "invokeOemRilRequestRaw: " + hex.toString().trim());
        if (response != null) {
            response.sendToTarget();
        }
    }

    public void disconnectFromRilService() {
    }
}
