/*
 * Reacts to the broadcasts that drive auto-preconfiguration. A factory reset clears the EFS state,
 * and a CSC modem setting request is recorded and may be blocked. A test action or a boot with no
 * SIM starts AutoPreconfigService. Every broadcast must first pass three checks in order: the CSC
 * feature is enabled, the code runs as the owner user, and the intent is not null.
 */
package com.sec.android.AutoPreconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.sec.android.app.CscFeature;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static String LOG_TAG = "AutoPreconfigBootCompleteReceiver";

    private APUtils mApUtils = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive");

        // A new APUtils for each broadcast also reloads the shared feature values from CSC, which
        // drops any earlier test-mode override.
        mApUtils = new APUtils(context);

        if (!mApUtils.isEnableFeature()) {
            Log.e(LOG_TAG, "Feature AutoPreconfig is disabled");
            return;
        }

        int currentUserId = UserHandle.myUserId();
        if (currentUserId != UserHandle.USER_OWNER) {
            Log.e(LOG_TAG, "Sub-user cannot run AutoPreconfig");
            return;
        }

        if (intent == null) {
            Log.e(LOG_TAG, "Null intent was passed. skip.");
            return;
        }

        // Only a reset carrying the extra factory=true deletes ap_key.dat and ap.log; without that
        // extra the intent matches none of the branches.
        if ("com.samsung.intent.action.FACTORYRESET".equals(intent.getAction())
            && intent.getBooleanExtra("factory", false)) {
            Log.d(LOG_TAG, "Receive SEC_FACTORY_RESET_ACTION intent. Remove EFS flag.");
            APFileWriter.removeEfsFlag();
            return;
        } else if ("com.samsung.intent.action.CSC_MODEM_SETTING".equals(intent.getAction())
                   && "SET_MODEM_INFO".equals(intent.getStringExtra("MODE"))) {
            Log.d(LOG_TAG, "Receive CscModemSettingService intent.");

            // Remember that the modem setting request arrived
            APPreference.setPrefCscModemFlag(context);
            // The flag is checked after recording, so the request is marked done even when it is
            // then blocked. abortBroadcast stops later receivers only for an ordered broadcast.
            if (APPreference.getPrefCscModemBlockFlag(context)) {
                Log.d(LOG_TAG, "Block com.samsung.intent.action.CSC_MODEM_SETTING", true);
                abortBroadcast();
            }
        } else if ("com.sec.android.AutoPreconfig.AUTO_PRECONFIG".equals(intent.getAction())) {
            Log.i(LOG_TAG, "Send intent to AutoPreconfigService for test purpose.");
            // Copies each test extra as given, with absent ones passed on as null, and marks the
            // request with TEST=TRUE.
            Intent aptIntent = new Intent(context, AutoPreconfigService.class);
            aptIntent.setAction("com.sec.android.AutoPreconfig.AUTO_PRECONFIG");
            aptIntent.putExtra("MCCMNC", intent.getStringExtra("MCCMNC"));
            aptIntent.putExtra("GID1", intent.getStringExtra("GID1"));
            aptIntent.putExtra("SPCODE", intent.getStringExtra("SPCODE"));
            aptIntent.putExtra("SPNAME", intent.getStringExtra("SPNAME"));
            aptIntent.putExtra("TEST", "TRUE");
            aptIntent.putExtra("MPS", intent.getStringExtra("MPS"));
            aptIntent.putExtra("MODE", intent.getStringExtra("MODE"));
            context.startService(aptIntent);
        } else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // Only the ABSENT state sends the warning; a missing property reads as "none" and does
            // nothing.
            String sim_state = SystemProperties.get("gsm.sim.state", "none");
            if ("ABSENT".equals(sim_state) &&
                    !("DISABLE".equals(
                            CscFeature.getInstance().getString("CscFeature_Common_AutoConfigurationType",
                                    "DISABLE")))) {
                Log.i(LOG_TAG, "Send intent to AutoPreconfigService for no SIM state warning popup.");

                Intent aptIntent = new Intent(context, AutoPreconfigService.class);
                aptIntent.setAction("com.sec.android.AutoPreconfig.NO_SIM");
                context.startService(aptIntent);
            }
        }
    }
}
