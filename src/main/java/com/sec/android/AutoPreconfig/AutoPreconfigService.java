/*
 * Runs one automatic carrier preconfiguration: it picks a CSC sales folder that matches the SIM,
 * confirms the choice with the user, sends the code to the modem and then asks for a factory
 * reset. Start commands, and messages from bound clients through the Messenger, land on APHandler,
 * which runs on its own HandlerThread. Message 0 reads the SIM extras, and message 1 filters the
 * /system/csc folders through each folder's customer XML. A worker thread then blocks on flags
 * that dialog buttons set. Modem replies 1001 and 1002 chain the two OEM RIL requests, and message
 * 2 stops the service. mKeyValues, the sales lists and the wait flags are shared between the
 * handler thread and the worker thread.
 */
package com.sec.android.AutoPreconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.android.sec_platform_library.FactoryPhone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fields hold the state of one run and are never cleared, so each service instance handles a
 * single run; a later start request stops the service instead.
 */
public class AutoPreconfigService extends Service implements Constants {
    /**
     * Read once when the class loads; on a monkey build the 1001 reply stops the service instead
     * of sending the end-mode request.
     */
    public static final boolean mIsDebuggableMonkeyBuild = SystemProperties.getBoolean("ro.monkey", false);
    /**
     * Ship builds ignore the TEST extra and skip the delay before the modem request.
     */
    public static final boolean mIsShipBuild = "true".equalsIgnoreCase(SystemProperties.get("ro.product_ship", "false"));
    private APHandler mAPHandler;
    /**
     * Names of the CSC folders that the filter accepted, meaning folders with at least one network
     * entry that filterMCCMNC kept.
     */
    private ArrayList<String> mCscFolderList = new ArrayList<>();
    private Context mContext;
    private FactoryPhone mFactoryPhone;
    private HandlerThread mAPHandlerThread;
    public Messenger mMessenger;
    /**
     * Parallel to mSalesCode: index i of both lists describes the same choice, so mSelectedID
     * indexes both.
     */
    private ArrayList<String> mNetworkName = new ArrayList<>();
    private ArrayList<String> mSalesCode = new ArrayList<>();
    /**
     * Every network entry that passed filterMCCMNC across all folders; filterOthers may prune it,
     * then getFolderName dedups it by sales code.
     */
    private ArrayList<SalesInfo> mSalesInfoList = new ArrayList<>();
    private AlertDialog alertDialog;
    private APUtils mApUtils;
    /**
     * Each flag is set once any entry in any folder matched the SIM's GID1, SPCODE or SPNAME;
     * filterOthers then drops the entries that differ in that field.
     */
    boolean mFilteredWithGid1;
    boolean mFilteredWithSpCode;
    boolean mFilteredWithSpName;
    /**
     * Keys in use are DefaultSalesCode, CurrentSalesCode, MCCMNC, GID1, SPCODE, SPNAME, Country
     * and Language; an optional SIM field that was never sent stays absent and reads as null.
     */
    private HashMap<String, String> mKeyValues;
    /**
     * Stays true until OK in the list dialog clears it; the worker thread polls it every 500 ms.
     */
    private boolean mWaitForChoiceFlag;
    private ProgressDialog progressDialog;
    private final IBinder mBinder;
    private String mSimState;
    /**
     * Stays 0 when only one sales code remains, because then no list dialog is shown.
     */
    private int mSelectedID;
    private boolean mIsSucceed;
    private boolean mIsTestMode;
    /**
     * 0 while waiting, 1 to proceed, 2 to stop and ask again at a later start, 3 to cancel and
     * mark the run done. It is written by dialog buttons or directly by APHandler, and read by the
     * worker thread.
     */
    private int mWaitForStartConfirmFlag;

    /**
     * One NetworkInfo entry that matched the SIM, together with its folder's country and no-SIM
     * default language.
     */
    private class SalesInfo
    {
        String mGid1;
        String mCountry;
        String mSpCode;
        String mLanguage;
        String mSpName;
        String mNetworkName;
        String mSalesCode;
    }

    public class APBinder extends Binder {
    }

    /**
     * mWaitForChoiceFlag starts true so the worker blocks until the list dialog's OK; the context,
     * helpers and handler are only created in onCreate.
     */
    public AutoPreconfigService() {
        mContext = null;
        mApUtils = null;
        mFactoryPhone = null;
        mKeyValues = new HashMap<>();
        mWaitForStartConfirmFlag = 0;
        mWaitForChoiceFlag = true;
        mSelectedID = 0;
        mIsTestMode = false;
        mIsSucceed = false;
        mFilteredWithGid1 = false;
        mFilteredWithSpCode = false;
        mFilteredWithSpName = false;
        alertDialog = null;
        progressDialog = null;
        mSimState = null;
        mBinder = new APBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("AutoPreconfig", "onCreate()");
        mContext = this;
        // Messages sent to mAPHandler, and the callbacks of the dialogs it creates, run on this
        // looper rather than the main thread.
        mAPHandlerThread = new HandlerThread("APHandler");
        mAPHandlerThread.start();
        mAPHandler = new APHandler(mAPHandlerThread.getLooper());
        // Returned from onBind, so bound clients post straight to APHandler's switch.
        mMessenger = new Messenger(mAPHandler);
        mFactoryPhone = new FactoryPhone(mContext);
        mApUtils = new APUtils(mContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AutoPreconfig", "onStartCommand()");
        // startId counts the start requests this instance received; any request after the first
        // sends message 2, which stops the service rather than starting a second run.
        if (startId != 1) {
            Log.e("AutoPreconfig", "Service was already running. Stop service");
            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
        } else if ((intent != null) && ("com.sec.android.AutoPreconfig.AUTO_PRECONFIG".equals(intent.getAction())) && (checkCondition(true))) {
            Log.i("AutoPreconfig", "onStartCommand() : test mode", true);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = intent;
            mAPHandler.sendMessage(msg);
        } else if ((mApUtils.getOperatingMode() == 18) && (intent != null) && ("com.sec.android.AutoPreconfig.NO_SIM".equals(intent.getAction())) && (checkCondition(false))) {
            Log.i("AutoPreconfig", "onStartCommand() : No SIM", true);
            Message msg = new Message();
            msg.what = 5;
            msg.obj = intent;
            mAPHandler.sendMessage(msg);
        } else {
            Log.e("AutoPreconfig", " onStartCommand : error during checking conditions.", true);
            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the EFS log bounded: once it grows past 102400 bytes (100 KiB) it is deleted when
        // a client binds.
        File f = new File("/efs/imei/ap.log");
        if ((f.exists()) && (f.length() > 102400)) {
            APFileWriter.removeEfsFile("/efs/imei/ap.log");
            Log.i("AutoPreconfig", "remove ap.log", true);
        }
        // A dialog that is still open is closed once a client binds with an intent.
        if (intent != null) {
            Log.i("AutoPreconfig", "bounded with telephony fw", true);
            if ((alertDialog != null) && (alertDialog.isShowing())) {
                Log.i("AutoPreconfig", "dismiss alertdialog", true);
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Log.i("AutoPreconfig", "onDestroy()");
        // The dialogs were built on the APHandler thread, so they are dismissed before that
        // thread's looper quits.
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            Log.i("AutoPreconfig", "onDestroy : dismiss alertdialog", true);
            alertDialog.dismiss();
            alertDialog = null;
        }
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // quitSafely lets messages that are already due finish before the looper stops; the RIL
        // connection is released afterwards.
        this.mAPHandlerThread.quitSafely();
        this.mFactoryPhone.disconnectFromRilService();
        super.onDestroy();
    }

    /**
     * Returns true when a run may go ahead: the caller must be the owner user, and then either
     * test mode is on or neither the preference result flag nor an EFS flag of "TRUE" marks the
     * run as done. Because && binds tighter than ||, test mode skips both done checks but not the
     * user check.
     */
    private boolean checkCondition(boolean isTestMode) {
        boolean bRet = false;
        int userId = UserHandle.myUserId();
        if (userId != UserHandle.USER_OWNER) {
            Log.d("AutoPreconfig", "Sub-user cannot run AutoPreconfig");
        } else if ((!APPreference.getPrefResultFlag(mContext)) && (!"TRUE".equals(APFileWriter.getEfsFlag())) || (isTestMode)) {
            // In mode 18 the EFS flag also counts the remaining reminders. When it holds none of
            // "TRUE", "0" or "1", for example on a fresh run or when it reads "SKIPPED", the count
            // is set to "2".
            if ((mApUtils.getOperatingMode() == 18) && (!"TRUE".equals(APFileWriter.getEfsFlag())) && (!"0".equals(APFileWriter.getEfsFlag())) && (!"1".equals(APFileWriter.getEfsFlag()))) {
                APFileWriter.setEfsFlagForCount("2");
            }
            bRet = true;
        } else {
            Log.e("AutoPreconfig", "AutoPreconfig is already Done.", true);
        }
        return bRet;
    }

    private void doPreconfiguration() {
        // && short-circuits, so getFolderName runs only after checkSalesCode has stored
        // DefaultSalesCode, which filterMCCMNC dereferences.
        if ((checkSalesCode()) && (getFolderName())) {
            requestPreconfig();
            if (mIsTestMode) {
                if (mIsSucceed) {
                    ToastMessage("TestMode: AutoPreconfig succeed in setting " + this.mSalesCode.get(this.mSelectedID));
                } else {
                    ToastMessage("TestMode: AutoPreconfig is failed");
                }
            }
        } else {
            Log.e("AutoPreconfig", "error during loading Values.", true);
            if (mIsTestMode) {
                ToastMessage("TestMode: AutoPreconfig is failed");
            }
        }
    }

    /**
     * Shows the no-SIM notice only when the sales code check passes. No folder scan runs on this
     * path, so Country is only filled if this instance stored it earlier.
     */
    private void showNoSIMPopup() {
        Resources res = mContext.getResources();
        if (checkSalesCode()) {
            showAlertPanel(mContext, 5, res.getString(R.string.welcome_title),
                    res.getString(R.string.welcome_orage_no_sim, this.mKeyValues.get("Country")), null);
        }
    }

    /**
     * Both codes are stored in mKeyValues before the comparison, because later steps read them
     * from there. The check passes when they are equal (TextUtils.equals, so two nulls also match)
     * or when the country code reads Canada.
     */
    private boolean checkSalesCode() {
        this.mKeyValues.put("DefaultSalesCode", mApUtils.getDefaultSalescode());
        this.mKeyValues.put("CurrentSalesCode", mApUtils.getCurrentSalescode());
        boolean bRet = false;
        if (TextUtils.equals(this.mKeyValues.get("DefaultSalesCode"),
                this.mKeyValues.get("CurrentSalesCode"))) {
            Log.d("AutoPreconfig", String.format("Current SalesCode(%s) is matched with Default SalesCode(%s).",
                    this.mKeyValues.get("CurrentSalesCode"),
                    this.mKeyValues.get("DefaultSalesCode")),
                    true);
            bRet = true;
        } else if (TextUtils.equals(mApUtils.getCurrentcountrycode(), "Canada")) {
            Log.e("AutoPreconfig", "Country is Canada. Autopreconfig will operate without Sales group.", true);
            bRet = true;
        } else {
            Log.e("AutoPreconfig", String.format("Default SalesCode/Current SalesCode: %s/%s is not matched.",
                    this.mKeyValues.get("DefaultSalesCode"), this.mKeyValues.get("CurrentSalesCode")),
                    true);
        }
        return bRet;
    }

    /**
     * Copies the SIM identifiers from the start intent into mKeyValues. Only MCCMNC is required,
     * and an empty string counts as missing; a missing MCCMNC returns false, which message 0 turns
     * into a stop.
     */
    private boolean getIntentValue(Intent intent) {
        boolean bRet = true;
        String mccmnc = intent.getStringExtra("MCCMNC");
        if ((mccmnc != null) && (!"".equals(mccmnc))) {
            this.mKeyValues.put("MCCMNC", mccmnc);
        } else {
            Log.e("AutoPreconfig", "Mcc/mnc isn't passed. Cannot continue anymore.");
            return false;
        }
        String gid1 = intent.getStringExtra("GID1");
        if ((gid1 != null) && (!"".equals(gid1))) {
            this.mKeyValues.put("GID1", gid1);
        }
        String spcode = intent.getStringExtra("SPCODE");
        // An SPCODE of "00" is treated like an absent code, so it never takes part in filtering.
        if ((spcode != null) && (!"".equals(spcode)) && (!"00".equals(spcode))) {
            this.mKeyValues.put("SPCODE", spcode);
        }
        String spname = intent.getStringExtra("SPNAME");
        if ((spname != null) && (!"".equals(spname))) {
            this.mKeyValues.put("SPNAME", spname);
        }
        // Test mode needs both a non-ship build and TEST=TRUE. setTestMode then gets the MPS and
        // MODE extras, and on success the toast shows the resulting default sales code and mode
        // name.
        if ((!mIsShipBuild) && ("TRUE".equals(intent.getStringExtra("TEST")))) {
            ToastMessage("TestMode: AutoPreconfig test mode (" + mApUtils.getOperatingModeName() + ")");
            this.mIsTestMode = true;
            if (mApUtils.setTestMode(intent.getStringExtra("MPS"), intent.getStringExtra("MODE"))) {
                ToastMessage("TestMode: Configurations are set with (" + mApUtils.getDefaultSalescode() + ", " + mApUtils.getOperatingModeName() + ")");
            }
        }
        if (this.mKeyValues.get("MCCMNC") != null) {
            Log.d("AutoPreconfig", String.format("MCCMNC/GID1/SPCODE/SPNAME : %s/%s/%s/%s", this.mKeyValues.get("MCCMNC"), this.mKeyValues.get("GID1"), this.mKeyValues.get("SPCODE"), this.mKeyValues.get("SPNAME")), true);
        } else {
            Log.e("AutoPreconfig", "mccmnc is null.", true);
            bRet = false;
        }
        return bRet;
    }

    private boolean getFolderName() {
        boolean bRet = true;
        File fp = new File("/system/csc");
        if (fp.exists()) {
            // The filter does the real work: list() calls filterMCCMNC for each folder, which adds
            // that folder's matching entries to mSalesInfoList as a side effect and decides
            // whether the folder is accepted.
            String[] folders = fp.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean bRet = false;
                    // With the one-SKU feature enabled, the XAC folder is never considered.
                    if ((mApUtils.isEnableFeatureOneSku()) && ("XAC".equals(filename))) {
                        Log.d("AutoPreconfig", "CSC Path XAC no need to check");
                    } else {
                        String cscPath = "/system/csc/" + filename;
                        File f = new File(cscPath);
                        // Only directories with three-character names count as sales folders,
                        // which the substring(0, 3) in sendRequestToRil depends on.
                        if ((f.isDirectory()) && (filename.length() == 3)) {
                            Log.d("AutoPreconfig", "CSC Path is OK.");
                            bRet = filterMCCMNC(filename);
                        }
                        else
                        {
                            Log.e("AutoPreconfig", "CSC Path is wrong.");
                        }
                    }
                    return bRet;
                }
            });
            Collections.addAll(this.mCscFolderList, folders);
            // Mode 13 skips the extra pruning, as filterMCCMNC also compares only MCCMNC in that
            // mode.
            if (mApUtils.getOperatingMode() != 13) {
                // The result is only logged: an empty list still returns true, and
                // requestPreconfig handles the no-match case.
                if (filterOthers()) {
                    Log.d("AutoPreconfig", "found proper CSC.");
                } else {
                    Log.e("AutoPreconfig", "couldn't found any proper CSC");
                }
            }
            // Dedups by sales code and keeps the first network name of each code. Country and
            // Language are overwritten for each new code, so the last distinct code wins. Example:
            // entries (AAA, netA), (AAA, netB) and (BBB, netC) give mSalesCode [AAA, BBB],
            // mNetworkName [netA, netC] and BBB's country and language.
            for (SalesInfo cur : this.mSalesInfoList) {
                if (this.mSalesCode.contains(cur.mSalesCode)) {
                continue;
                }
                this.mSalesCode.add(cur.mSalesCode);
                this.mNetworkName.add(cur.mNetworkName);
                this.mKeyValues.put("Country", cur.mCountry);
                this.mKeyValues.put("Language", cur.mLanguage);
                Log.i("AutoPreconfig", "SalesCode   : " + cur.mSalesCode, true);
                Log.i("AutoPreconfig", "NetworkName : " + cur.mNetworkName, true);
                Log.i("AutoPreconfig", "Country     : " + cur.mCountry, true);
                Log.i("AutoPreconfig", "DefLanguage : " + cur.mLanguage, true);
            }
        } else {
            // Without /system/csc nothing can be matched, so the run fails at this point.
            Log.e("AutoPreconfig", "CSC Path is wrong.", true);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Parses one folder's CSC XML and records every NetworkInfo entry that matches the SIM. It
     * returns true if it recorded at least one entry, and that accepts the folder. It needs
     * DefaultSalesCode in mKeyValues already.
     */
    private boolean filterMCCMNC(String salesFolder) {
        boolean result = false;
        Log.d("AutoPreconfig", String.format("filterMCCMNC(%s)", salesFolder));
        APCscParser parser = new APCscParser(TextUtils.substring(salesFolder, 0, 3));
        Node nodeGeneralInfo = parser.searchCustomer("GeneralInfo");
        if (nodeGeneralInfo != null) {
            Node nodeCountry = parser.search(nodeGeneralInfo, "Country");
            // Without this feature switch, no folder is accepted.
            if (mApUtils.isEnableFeature()) {
                Node nodeFeatureSales = parser.searchOthers("FeatureSet.CscFeature_Common_AutoConfigurationType");
                if (parser.getValue(nodeFeatureSales) != null) {
                    String[] salesValue = parser.getValue(nodeFeatureSales).split(",");
                    // The feature value needs at least two comma-separated parts. Its first part
                    // must equal the device's default sales code unless the folder's country is
                    // Canada; a value with no comma has only one part and is rejected here.
                    if (salesValue.length >= 2) {
                        if ((this.mKeyValues.get("DefaultSalesCode").equals(salesValue[0])) ||
                                ("Canada".equals(parser.getValue(nodeCountry)))) {
                            // Read once per folder and shared by all of that folder's entries.
                            Node nodeDefLanguage = parser.searchCustomer("Settings.Main.Phone.DefLanguageNoSIM");
                            NodeList nodeNetworkInfoList = parser.searchCustomerList(nodeGeneralInfo, "NetworkInfo");
                            if (nodeNetworkInfoList != null) {
                                int networkSize = nodeNetworkInfoList.getLength();
                                Log.d("AutoPreconfig", "Network numbers : " + networkSize);
                                for (int i = 0; i < networkSize; i++) {
                                    Node nodeMccMnc = parser.search(nodeNetworkInfoList.item(i), "MCCMNC");
                                    Node nodeNetworkName = parser.search(nodeNetworkInfoList.item(i), "NetworkName");
                                    Node nodeGid1 = parser.search(nodeNetworkInfoList.item(i), "SubsetCode");
                                    Node nodeSpcode = parser.search(nodeNetworkInfoList.item(i), "SPCode");
                                    Node nodeSpname = parser.search(nodeNetworkInfoList.item(i), "SPName");
                                    // An entry that lacks MCCMNC or NetworkName is skipped without
                                    // being recorded.
                                    if ((nodeMccMnc != null) && (nodeNetworkName != null)) {
                                        Log.i("AutoPreconfig", "MCCMNC : " + parser.getValue(nodeMccMnc) + " is found.");
                                        Log.i("AutoPreconfig", "Gid1   : " + parser.getValue(nodeGid1) + " is found.");
                                        Log.i("AutoPreconfig", "SPCode : " + parser.getValue(nodeSpcode) + " is found.");
                                        Log.i("AutoPreconfig", "SPName : " + parser.getValue(nodeSpname) + " is found.");
                                            // The SIM's MCCMNC must match exactly; on a mismatch
                                            // the loop moves to the next entry.
                                            if (TextUtils.equals(this.mKeyValues.get("MCCMNC"), parser.getValue(nodeMccMnc))) {
                                                Log.d("AutoPreconfig", "mccmnc is matched.");
                                            } else {
                                                Log.e("AutoPreconfig", "mccmnc is not matched.");
                                                continue;
                                            }
                                        // Outside mode 13, each of GID1, SPCODE and SPNAME that
                                        // the entry defines must equal the SIM's value, and a
                                        // field the entry leaves out is not checked. A match also
                                        // sets the class-wide flag that filterOthers reads.
                                        // Example: an entry with SubsetCode "A1" passes when the
                                        // SIM GID1 is "A1" and sets mFilteredWithGid1, but it is
                                        // skipped when no GID1 was sent, because "A1".equals(null)
                                        // is false.
                                        if (mApUtils.getOperatingMode() != 13) {
                                            if (parser.getValue(nodeGid1) != null) {
                                                if (parser.getValue(nodeGid1).equals(this.mKeyValues.get("GID1"))) {
                                                    mFilteredWithGid1 = true;
                                                    Log.d("AutoPreconfig", "MPS has gid1 " + parser.getValue(nodeGid1) + " and it is matched.");
                                                } else {
                                                    Log.e("AutoPreconfig", "MPS has gid1 and it is not matched.");
                                                    continue;
                                                }
                                            }
                                            if (parser.getValue(nodeSpcode) != null) {
                                                if (parser.getValue(nodeSpcode).equals(this.mKeyValues.get("SPCODE"))) {
                                                    mFilteredWithSpCode = true;
                                                    Log.d("AutoPreconfig", "MPS has spcode " + parser.getValue(nodeSpcode) + " and it is matched.");
                                                } else {
                                                    Log.e("AutoPreconfig", "MPS has spcode and it is not matched.");
                                                    continue;
                                                }
                                            }
                                            if (parser.getValue(nodeSpname) != null) {
                                                if (parser.getValue(nodeSpname).equals(this.mKeyValues.get("SPNAME"))) {
                                                    mFilteredWithSpName = true;
                                                    Log.d("AutoPreconfig", "MPS has spname " + parser.getValue(nodeSpname) + " and it is matched.");
                                                } else {
                                                    Log.e("AutoPreconfig", "MPS has spname and it is not matched.");
                                                    continue;
                                                }
                                            }
                                        }
                                        // The sales code is the folder name, not a value read from
                                        // the XML.
                                        SalesInfo salesInfo = new SalesInfo();
                                        salesInfo.mSalesCode = salesFolder;
                                        salesInfo.mNetworkName = parser.getValue(nodeNetworkName);
                                        salesInfo.mGid1 = parser.getValue(nodeGid1);
                                        salesInfo.mSpCode = parser.getValue(nodeSpcode);
                                        salesInfo.mSpName = parser.getValue(nodeSpname);
                                        salesInfo.mCountry = parser.getValue(nodeCountry);
                                        salesInfo.mLanguage = parser.getValue(nodeDefLanguage);

                                        this.mSalesInfoList.add(salesInfo);
                                        result = true;
                                    }
                                }
                            }
                            else
                            {
                                Log.e("AutoPreconfig", "No network info");
                            }
                        }
                        else
                        {
                            Log.e("AutoPreconfig", String.format(salesFolder + " : Sales group(%s) is not matched.", mApUtils.getDefaultSalescode()));
                        }
                    }
                    else
                    {
                        Log.e("AutoPreconfig", String.format(salesFolder + " : CscFeature has default value : " + parser.getValue(nodeFeatureSales)));
                    }
                }
                else
                {
                    Log.e("AutoPreconfig", salesFolder + " : CscFeature is missed.");
                }
            }
            else
            {
                Log.e("AutoPreconfig", "Current sales code's CscFeature doesn't exist.");
            }
        }

        return result;
    }

    /**
     * Prunes mSalesInfoList when more than one entry passed. For each field that matched
     * somewhere, entries whose value differs from the SIM's are dropped, including entries that
     * never defined it. Example: the SIM GID1 is "A1", entry X has SubsetCode A1 and entry Y has
     * none, so mFilteredWithGid1 is set and Y is removed.
     */
    private boolean filterOthers() {
        boolean result = false;
        // A single entry is accepted without the extra checks.
        if (this.mSalesInfoList.size() == 1) {
            result = true;
        } else {
            // Iterator.remove lets entries be dropped during iteration without a
            // ConcurrentModificationException.
            Iterator<SalesInfo> itSalesInfo = this.mSalesInfoList.iterator();
            while (itSalesInfo.hasNext()) {
                SalesInfo cur = itSalesInfo.next();
                if ((mFilteredWithGid1) && (!TextUtils.equals(this.mKeyValues.get("GID1"), cur.mGid1))) {
                    itSalesInfo.remove();
                    Log.i("AutoPreconfig", "filtered with gid1. MPS : " + cur.mSalesCode + ", Gid1 :" + cur.mGid1);
                    continue;
                }
                if ((mFilteredWithSpCode) && (!TextUtils.equals(this.mKeyValues.get("SPCODE"), cur.mSpCode))) {
                    itSalesInfo.remove();
                    Log.i("AutoPreconfig", "filtered with spcode. MPS : " + cur.mSalesCode + ", Spcode :" + cur.mSpCode);
                    continue;
                }
                if ((mFilteredWithSpName) && (!TextUtils.equals(this.mKeyValues.get("SPNAME"), cur.mSpName))) {
                    itSalesInfo.remove();
                    Log.i("AutoPreconfig", "filtered with spname. MPS : " + cur.mSalesCode + ", Spname :" + cur.mSpName);
                }
            }
            // Returns false when the list was empty from the start or everything in it was pruned.
            if (this.mSalesInfoList.size() != 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true when the chosen sales code is already the current one, so the run can finish
     * without any dialog. It needs mSalesCode to be non-empty and mSelectedID to be a valid index.
     */
    private boolean isNeedKeepCurConfigWithoutNoti() {
        boolean bRet = false;
        String keyCurSalesCode = this.mKeyValues.get("CurrentSalesCode");
        if (TextUtils.equals(keyCurSalesCode, this.mSalesCode.get(this.mSelectedID))) {
            Log.i("AutoPreconfig", "Default salescode is same with " + this.mSalesCode.get(this.mSelectedID) + ". keep current", true);
            bRet = true;
        }
        return bRet;
    }

    private void requestPreconfig() {
        // Runs on its own thread because it sleeps while polling the wait flags. Those flags are
        // set by dialog callbacks on APHandler's looper, which must stay free to show the dialogs
        // and handle their clicks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No sales code matched: modes 11 and 16 write the EFS flag with false, mode 18
                // writes it with true, and then the service stops.
                if (mSalesCode.size() == 0) {
                    Log.e("AutoPreconfig", "There is no sales code matched with mccmnc.", true);
                    if ((mApUtils.getOperatingMode() == 11) || (mApUtils.getOperatingMode() == 16)) {
                        Log.e("AutoPreconfig", "Boot with another operator. mark SKIPPED.", true);
                        APFileWriter.setEfsFlag(mIsTestMode, false);
                    }
                    if (mApUtils.getOperatingMode() == 18) {
                        Log.e("AutoPreconfig", "Boot with another operator. mark TRUE(Orange)", true);
                        APFileWriter.setEfsFlag(mIsTestMode, true);
                    }
                    mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                } else {
                    // The language comes from the last distinct sales code that getFolderName saw.
                    mApUtils.setLocale(mKeyValues.get("Language"));
                    if (mSalesCode.size() > 1) {
                        // Mode 12 never asks the user to choose, so more than one candidate ends
                        // the run.
                        if (mApUtils.getOperatingMode() == 12) {
                            Log.e("AutoPreconfig", "Too many sales code was filtered.", true);
                            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                            return;
                        }
                        // Message 100 shows the list of network names, and the worker sleeps in
                        // 500 ms steps until OK clears mWaitForChoiceFlag.
                        mAPHandler.sendMessage(mAPHandler.obtainMessage(100));
                        try {
                            while (mWaitForChoiceFlag) {
                                Log.i("AutoPreconfig", "Waiting for selecting sales code.");
                                Thread.sleep(500L);
                            }
                        } catch (InterruptedException e) {
                            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                            return;
                        }
                        Log.i("AutoPreconfig", "selected ID: " + mSelectedID);
                    }
                    // Message 4 marks the run done and stops the service.
                    if (isNeedKeepCurConfigWithoutNoti()) {
                        mIsSucceed = true;
                        mAPHandler.sendMessage(mAPHandler.obtainMessage(4));
                    } else {
                        // The operating mode is sent as the message code, so APHandler's cases 10
                        // to 18 either pick the dialog or set the flag to 1 directly.
                        mAPHandler.sendMessage(mAPHandler.obtainMessage(mApUtils.getOperatingMode()));
                        try {
                            // The flags are checked before each 500 ms sleep and the SIM state
                            // after it. Value 2 stops without marking the run done, so it is
                            // offered again at a later start; value 3 marks the run done first.
                            while (mWaitForStartConfirmFlag != 1) {
                                if (mWaitForStartConfirmFlag == 2) {
                                    Log.d("AutoPreconfig", "Autopreconfig will start again later.", true);
                                    mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                                    return;
                                }
                                if (mWaitForStartConfirmFlag == 3) {
                                    Log.e("AutoPreconfig", "Autopreconfig is canceled.", true);
                                    APFileWriter.setEfsFlag(mIsTestMode, true);
                                    mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                                    return;
                                }
                                Thread.sleep(500L);
                                // The SIM state reads "none" when the property is unset, and that
                                // keeps the loop waiting.
                                mSimState = SystemProperties.get("gsm.sim.state", "none");
                                if ("ABSENT".equals(mSimState)) {
                                    Log.i("AutoPreconfig", "Simstate is ABSENT. Destroy service.", true);
                                    mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                                    return;
                                }
                                Log.i("AutoPreconfig", "Waiting for changing state.");
                            }
                        } catch (InterruptedException e1) {
                            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                            return;
                        }
                        if (!mIsShipBuild) {
                            APFileWriter.waitDelayTime();
                        }
                        // Choosing the current code needs no modem change, so only the done flag
                        // is written.
                        String keyCurSalesCode = mKeyValues.get("CurrentSalesCode");
                        if (TextUtils.equals(keyCurSalesCode, mSalesCode.get(mSelectedID))) {
                            Log.i("AutoPreconfig", "Default salescode is same with " + mSalesCode.get(mSelectedID) + ". So, it doesn't need to do factory reset.", true);
                            APFileWriter.setEfsFlag(mIsTestMode, true);
                        }
                        else
                        {
                            // Outside test mode, setSalesCode sends the modem request, and the
                            // modem's replies then drive the remaining steps.
                            if (mCscFolderList.contains(mSalesCode.get(mSelectedID))) {
                                APPreference.setPrefCscModemBlockFlag(mContext);
                                setSalesCode(mSalesCode.get(mSelectedID));
                                Log.i("AutoPreconfig", "AutoPreconfig succeed in setting " + mSalesCode.get(mSelectedID), true);
                                // Outside test mode the service stays up for the modem's replies,
                                // and the 1002 reply stops it.
                                if (!mIsTestMode) {
                                    return;
                                }
                            }
                        }
                        // Test mode, the no-change case and a code missing from mCscFolderList all
                        // end here and stop the service.
                        mIsSucceed = true;
                        mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
                    }
                }
            }
        }).start();
    }

    /**
     * Shows an indeterminate, non-cancelable wait message that names the country; the
     * TYPE_SYSTEM_ALERT window type lets a dialog owned by a service appear. A BadTokenException
     * is only logged, and the method returns true either way.
     */
    private boolean showProgressDialog() {
        Log.i("AutoPreconfig", "showProgressDialog()");
        this.progressDialog = new ProgressDialog(this.mContext);
        Resources res = mContext.getResources();
        try {
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            progressDialog.setMessage(res.getString(R.string.please_wait, this.mKeyValues.get("Country")));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("AutoPreconfig", "BadTokenException");
        }
        return true;
    }

    /**
     * Shows the dialog of the given kind (0 to 6). Its buttons set mWaitForStartConfirmFlag, or, in
     * the list dialog (3), mSelectedID and mWaitForChoiceFlag. The OK of the no-SIM notice (5) sets
     * nothing.
     */
    void showAlertPanel(Context context, int type, String title, String text, final String[] items) {
        Resources res = mContext.getResources();
        switch (type) {
            // Type 0 has a single OK that confirms; in mode 18 it also puts up the wait dialog.
            case 0:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 1;
                                if (mApUtils.getOperatingMode() == 18) {
                                    showProgressDialog();
                                }
                            }
                        }).setCancelable(false).create();
                // The keyguard window type and the two flags dim what is behind the dialog and
                // wake the screen; every type repeats the same setup.
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                break;
            // Type 1: OK confirms, and Cancel stops so the run is asked again later (2).
            case 1:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 1;
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 2;
                            }
                        }).setCancelable(false).create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                break;
            // Type 2: OK confirms, Cancel ends the run for good (3), and the later button asks
            // again at a later start (2).
            case 2:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 1;
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 3;
                            }
                        }).setNeutralButton(res.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForStartConfirmFlag = 2;
                            }
                        }).setCancelable(false).create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                break;
            // Type 3 is a single-choice list with item 0 preselected; each tap updates
            // mSelectedID, and OK releases the waiting worker.
            case 3:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSelectedID = whichButton;
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWaitForChoiceFlag = false;
                            }
                        }).setCancelable(false).create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                break;
            // Type 4 has no buttons and sets the flag to 1 at once, so the worker proceeds while
            // the notice stays up.
            case 4:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(text)
                        .setCancelable(false).create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                this.mWaitForStartConfirmFlag = 1;
                break;
            // Type 5's OK only closes the dialog.
            case 5:
                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alertDialog.show();
                break;
            // Type 6 shows the remaining reminder count on its later button and counts it down
            // from "2" to "1" to "0". Once the count reads "0", APHandler's case 18 shows type 0
            // instead, which leaves OK as the only choice.
            case 6:
                    alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWaitForStartConfirmFlag = 1;
                            showProgressDialog();
                        }
                    }).setNeutralButton(res.getString(R.string.remind_me_later) + "(" + APFileWriter.getEfsFlag() + ")", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWaitForStartConfirmFlag = 2;
                            if ("2".equals(APFileWriter.getEfsFlag()))
                                APFileWriter.setEfsFlagForCount("1");
                            else if ("1".equals(APFileWriter.getEfsFlag()))
                                APFileWriter.setEfsFlagForCount("0");
                        }
                    }).setCancelable(false).create();

                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
                    alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    alertDialog.show();
                break;
        }
    }

    /**
     * Builds a 5-byte raw OEM request: two single bytes, a big-endian 2-byte length field holding
     * the packet's total length (1 + 1 + 2 + 1 = 5), then one more byte. The reply arrives as
     * message 1002. If a write or the close fails, the method returns without sending anything.
     */
    private void setEndModeData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(12);
            dos.writeByte(1);
            dos.writeShort(5);
            dos.writeByte(2);
        } catch (IOException e) {
            Log.e("AutoPreconfig", "IOException in getServMQueryData!!!");
            return;
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                return;
            }
        }
        this.mFactoryPhone.invokeOemRilRequestRaw(bos.toByteArray(), this.mAPHandler.obtainMessage(1002));
    }

    /**
     * In test mode no modem request is sent and the service stops. Otherwise the code goes to the
     * modem and the selected code is stored through APFileWriter.setMpsCode.
     */
    protected void setSalesCode(String salesCode) {
        if (mIsTestMode) {
            mAPHandler.sendMessage(mAPHandler.obtainMessage(2));
        } else {
            sendRequestToRil(salesCode);
            APFileWriter.setMpsCode(this.mSalesCode.get(this.mSelectedID));
        }
    }

    /**
     * Sends the first three characters of the sales code in a raw OEM request whose 2-byte length
     * field holds the total packet size, which is 6 header bytes plus the code. For "ABC": length
     * = 3 + 4 + 1 = 8, the field holds 9, and the packet is 1 + 1 + 2 + 1 + 1 + 3 = 9 bytes. The
     * reply comes back as message 1001.
     */
    private void sendRequestToRil(String salesCode) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Throws if the code has fewer than three characters; the folder filter only accepts names
        // of exactly three.
        String inputCode = salesCode.substring(0, 3);
        Log.i("AutoPreconfig", "set user input code : " + inputCode);
        try {
            int length = inputCode.getBytes().length + 4 + 1;
            dos.writeByte(6);
            dos.writeByte(1);
            dos.writeShort(length + 1);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.write(inputCode.getBytes(), 0, inputCode.getBytes().length);
            this.mFactoryPhone.invokeOemRilRequestRaw(bos.toByteArray(), this.mAPHandler.obtainMessage(1001));

        } catch (IOException e) {
            return;
        }
        finally {
            try {
                dos.close();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The callers run on APHandler's thread, which has the looper that Toast needs.
     */
    void ToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a factory reset by broadcast; the method returns as soon as the broadcast is sent.
     */
    private void runAndroidFactoryReset() {
        Log.i("AutoPreconfig", "Do factory reset");
        Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        sendBroadcast(intent);
    }

    /**
     * Message codes are commands, except that 10 to 18 are operating modes sent by the worker and
     * 1001 and 1002 are modem replies.
     */
    class APHandler extends Handler {
        public APHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Bundle.getInt returns 0 when there is no "error" key, so a message without data
            // reads as success.
            int ret = msg.getData().getInt("error");

            Resources res = mContext.getResources();
            Log.i("AutoPreconfig", "APHandler handleMessage msg.what = " + msg.what, true);
            switch (msg.what) {
                // 0 is the entry point from a start intent. 3 re-checks the conditions outside
                // test mode before joining it, and both lead through 1 to doPreconfiguration.
                case 0:
                    if (getIntentValue((Intent)msg.obj)) {
                        sendMessage(obtainMessage(1));
                    } else {
                        sendMessage(obtainMessage(2));
                    }
                break;
                case 1:
                    // The filtering runs on this thread; only requestPreconfig's waiting moves to
                    // the worker.
                    doPreconfiguration();
                    break;
                case 2:
                    stopSelf();
                    break;
                case 3:
                    if (checkCondition(false)) {
                        Message msg1 = new Message();
                        msg1.what = 0;
                        msg1.obj = msg.obj;
                        sendMessage(msg1);
                    } else {
                        Log.e("AutoPreconfig", "error during checking conditions.", true);
                        sendMessage(obtainMessage(2));
                    }
                    break;
                case 10:
                    showAlertPanel(mContext, 2, res.getString(R.string.welcome_title),
                            res.getString(R.string.welcome_single_variant, mKeyValues.get("Country")), null);
                    break;
                // Mode 11 confirms without a dialog unless the EFS flag reads SKIPPED.
                case 11:
                    if (!"SKIPPED".equals(APFileWriter.getEfsFlag())) {
                        mWaitForStartConfirmFlag = 1;
                        break;
                    }
                    // A skipped attempt asks the user again, as for mode 10
                    showAlertPanel(mContext, 2, res.getString(R.string.welcome_title),
                            res.getString(R.string.welcome_single_variant, mKeyValues.get("Country")), null);
                    break;
                // Mode 12 confirms without asking.
                case 12:
                    mWaitForStartConfirmFlag = 1;
                    break;
                case 13:
                    showAlertPanel(mContext, 1, res.getString(R.string.welcome_title),
                            res.getString(R.string.welcome_reqional_phone, mKeyValues.get("Country")), null);
                    break;
                case 14:
                    showAlertPanel(mContext, 1, res.getString(R.string.welcome_title),
                            res.getString(R.string.welcome_universal_product, mKeyValues.get("Country")), null);
                    break;
                // Mode 16 on a run that is not SKIPPED shows the three-button dialog once the
                // setup wizard reads FINISH, and a single OK otherwise; a SKIPPED run always gets
                // the three-button dialog.
                case 16:
                    if (!"SKIPPED".equals(APFileWriter.getEfsFlag())) {
                        String setupWizardState = SystemProperties.get("persist.sys.setupwizard", "none");
                        if ("FINISH".equals(setupWizardState)) {
                            showAlertPanel(mContext, 2, res.getString(R.string.welcome_title),
                                    res.getString(R.string.welcome_single_variant, mKeyValues.get("Country")), null);
                        } else {
                            showAlertPanel(mContext, 0, res.getString(R.string.welcome_title),
                                    res.getString(R.string.welcome_single_no_data, mKeyValues.get("Country")), null);
                        }
                    } else {
                        showAlertPanel(mContext, 2, res.getString(R.string.welcome_title),
                                res.getString(R.string.welcome_single_variant, mKeyValues.get("Country")), null);
                    }
                    break;
                case 17:
                    // Mode 17 also confirms without asking.
                    mWaitForStartConfirmFlag = 1;
                    break;
                // Mode 18 offers the later option while reminders remain; at "0" only OK is shown.
                case 18:
                    if ("0".equals(APFileWriter.getEfsFlag())) {
                        showAlertPanel(mContext, 0, res.getString(R.string.welcome_title),
                                res.getString(R.string.welcome_orange, mKeyValues.get("Country")), null);
                    } else {
                        showAlertPanel(mContext, 6, res.getString(R.string.welcome_title),
                                res.getString(R.string.welcome_orange, mKeyValues.get("Country")), null);
                    }
                    break;
                case 100:
                    showAlertPanel(mContext, 3, res.getString(R.string.welcome_title), null,
                            mNetworkName.toArray(new String[0]));
                    break;
                // After the sales code request, a monkey build stops here; otherwise the end-mode
                // request follows even when the first request reported an error.
                case 1001: {
                    Log.i("AutoPreconfig", "Received SET_RIL_CODE response");
                    if (!mIsDebuggableMonkeyBuild) {
                        if (ret != 0) {
                            Log.e("AutoPreconfig", "Fail to request Preconfig.", true);
                        }
                        setEndModeData();
                    } else {
                        sendMessage(obtainMessage(2));
                    }
                    break;
                }
                case 4:
                    APFileWriter.setEfsFlag(mIsTestMode, true);
                    sendMessage(obtainMessage(2));
                    break;
                // The final reply marks the run done and asks for a factory reset, whatever error
                // it carries.
                case 1002: {
                        Log.i("AutoPreconfig", "Received QUERT_SERVM_DONE response");
                        if (ret != 0) {
                            Log.e("AutoPreconfig", "Fail to request Default CFG.", true);
                        }
                        APFileWriter.setEfsFlag(mIsTestMode, true);
                        runAndroidFactoryReset();
                        sendMessage(obtainMessage(2));
                    }
                    break;
                // 5 comes from the NO_SIM start: it only shows the notice and sends no stop
                // message.
                case 5:
                    showNoSIMPopup();
                    break;
                // Operating-mode values without a case of their own also land here, leaving the
                // worker polling until the SIM state reads ABSENT.
                default:
                    Log.e("AutoPreconfig", "Unsupported item.");
                    break;
            }
        }
    }
}
