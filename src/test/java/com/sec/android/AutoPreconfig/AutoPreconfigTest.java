/*
 * Drives AutoPreconfigService under Robolectric through broadcasts, started intents and a bound
 * Messenger. It then checks the prompts, toasts, log lines, preferences and files the service
 * leaves behind. The helpers build a small device tree on disk: active writes the device's
 * others.xml, and folder writes a per-sales-code directory with its own others.xml and
 * customer.xml. clearDevice wipes that tree before each test, and destroyServices tears down every
 * controller afterwards. The service works on its own threads, so tests poll with await instead of
 * only idling the main looper. Every file, flag and dialog a test checks therefore comes from the
 * run it starts itself.
 */
package com.sec.android.AutoPreconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemProperties;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoPreconfigTest {
    /**
     * Every broadcast, receiver, preference and started-service record in these tests goes through
     * this one application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller made by start or preconfigure is kept here, so destroyServices can destroy
     * it even when the test fails midway.
     */
    private final List<ServiceController<AutoPreconfigService>> services = new ArrayList<>();

    @Before
    public void clearDevice() throws Exception {
        // The whole tree is removed, so no flag, log or folder written by an earlier test can make
        // a pass stop early or match.
        delete(new File("/system/csc"));
        delete(new File("/efs/imei"));
        // This is the current sales code. The default comes from the first entry of the feature
        // string instead, so a pass only goes on while the two agree (XEU/XEU here; passStops sets
        // BTU to get a mismatch).
        SystemProperties.set("ro.csc.sales_code", "XEU");
        // Job 4 sets ABSENT to reach the NO_SIM start, so every other test must begin from READY.
        SystemProperties.set("gsm.sim.state", "READY");
    }

    @After
    public void destroyServices() throws Exception {
        for (ServiceController<AutoPreconfigService> service : services) {
            service.destroy();
        }
        // Robolectric's reset must not run while an APHandler thread still draws a dialog
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("APHandler".equals(thread.getName())) {
                // The join is bounded at 10 seconds, so a stuck thread delays teardown but cannot
                // hang the suite.
                thread.join(10000);
            }
        }
    }

    // Job 1
    @Test
    public void factoryResetNoticeRemovesFlagAndLogOnlyWhenFeatureIsEnabled() throws Exception {
        write("/efs/imei/ap_key.dat", "TRUE");
        write("/efs/imei/ap.log", "line");
        Intent reset = new Intent("com.samsung.intent.action.FACTORYRESET").putExtra("factory", true);
        // No others.xml exists yet, so the feature reads as unset and the flag file must survive
        // the reset notice.
        broadcast(reset);
        assertEquals("TRUE", read("/efs/imei/ap_key.dat"));

        active("XEU,GLOBAL");
        // The first entry of the feature string becomes the default sales code, and the
        // operating-mode number is pinned exactly as APUtils returns it.
        assertEquals("XEU", new APUtils(app).getDefaultSalescode());
        assertEquals(10, new APUtils(app).getOperatingMode());
        broadcast(reset);
        assertFalse(new File("/efs/imei/ap_key.dat").exists());
        assertFalse(new File("/efs/imei/ap.log").exists());
    }

    // Job 2
    @Test
    public void cscModemSettingIsAbortedOnlyWhenBlocked() throws Exception {
        active("XEU,GLOBAL");
        // A one-element array lets the anonymous receiver count deliveries, because a local int
        // could not be changed from inside it.
        int[] later = {0};
        IntentFilter filter = new IntentFilter("com.samsung.intent.action.CSC_MODEM_SETTING");
        // In an ordered broadcast, higher priorities are served first, so at -100 this receiver
        // sees the intent only if no receiver ahead of it aborts it.
        filter.setPriority(-100);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later[0]++;
            }
        }, filter, Context.RECEIVER_EXPORTED);
        Intent modem = new Intent("com.samsung.intent.action.CSC_MODEM_SETTING").putExtra("MODE", "SET_MODEM_INFO");

        app.sendOrderedBroadcast(modem, null);
        shadowMainLooper().idle();
        // With no block flag set, the intent goes through and the service records that the modem
        // setting was done.
        assertEquals(1, later[0]);
        assertTrue(app.getSharedPreferences("autopreconfig.settings", 0).getBoolean("autopreconfig.key.cscmodemsetting_done", false));

        APPreference.setPrefCscModemBlockFlag(app);
        app.sendOrderedBroadcast(modem, null);
        shadowMainLooper().idle();
        // The count stays at 1 because, once the block flag is set, an earlier receiver aborts the
        // broadcast before it reaches this one.
        assertEquals(1, later[0]);
    }

    // Job 3
    @Test
    public void testRunUsesTestSettingsAndSendsNothingToTheModem() throws Exception {
        active("XEU");
        // The active feature names XEU while the current code is XEF, yet the prompt still names
        // the FTM folder's country, and the toast repeats the MPS and MODE extras.
        SystemProperties.set("ro.csc.sales_code", "XEF");
        folder("FTM", "XEF,GLOBAL", "France", network("20801", "Orange F", ""));
        broadcast(new Intent("com.sec.android.AutoPreconfig.AUTO_PRECONFIG")
                .putExtra("MCCMNC", "20801").putExtra("MPS", "XEF").putExtra("MODE", "VODA"));
        // getNextStartedService only returns the recorded intent; start is what actually creates
        // and runs the service with it.
        AutoPreconfigService service = start(shadowOf(app).getNextStartedService());

        AlertDialog prompt = awaitDialog(null);
        assertEquals(app.getString(R.string.welcome_reqional_phone, "France"), shadowOf(prompt).getMessage());
        assertTrue(ShadowToast.showedToast("TestMode: Configurations are set with (XEF, VODA)"));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(service).isStoppedBySelf());
        // A test run must persist nothing. The FactoryPhone class here logs every raw request
        // under its tag, so an empty log means no modem request was made.
        assertNull(read("/efs/imei/ap_key.dat"));
        assertNull(read("/efs/imei/mps_code.dat"));
        assertTrue(ShadowLog.getLogsForTag("FactoryPhone").isEmpty());
    }

    // Job 4
    @Test
    public void bootWithoutSimShowsTheNoSimWarningInOrangeMode() throws Exception {
        active("XEU,ORANGE");
        SystemProperties.set("gsm.sim.state", "ABSENT");
        broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.sec.android.AutoPreconfig.NO_SIM", started.getAction());
        // The started intent must carry the NO_SIM action, which is checked before the service is
        // run with it.
        start(started);

        assertEquals(app.getString(R.string.welcome_orage_no_sim), shadowOf(awaitDialog(null)).getMessage());
    }

    // Job 5, with two NetworkInfo entries in one folder
    @Test
    public void telephonyPreconfigurationSendsTheCodeToTheModemAndResets() throws Exception {
        active("XEU,GLOBAL");
        // The SIM's 23410 matches only the second NetworkInfo, so the pass must look past the
        // first entry of a folder.
        folder("BTU", "XEU,GLOBAL", "UK", network("23420", "Three", ""), network("23410", "O2", "<SPCode/>"));
        // 102401 characters is one more than 100 × 1024. The later check that ap.log begins with
        // the current time, not with "x", shows the oversized log was started afresh.
        write("/efs/imei/ap.log", new String(new char[102401]).replace('\0', 'x'));
        AutoPreconfigService service = preconfigure("23410", null);

        AlertDialog prompt = awaitDialog(null);
        assertEquals(app.getString(R.string.welcome_single_variant, "UK"), shadowOf(prompt).getMessage());
        assertTrue(logged("AutoPreconfig", "Network numbers : 2"));
        // Both threads are looked up before the click. worker finds the pass's thread only by a
        // live run() frame, and it cannot be found once that frame is gone.
        Thread worker = worker();
        ShadowLooper apHandler = shadowOf(apHandlerLooper());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // A real modem answers later: hold the replies until the pass has handed over to them
        apHandler.pause();
        // The FactoryPhone class answers each request at once with sendToTarget, so the replies
        // queue on the paused APHandler looper until unPause.
        worker.join(10000);
        apHandler.unPause();
        awaitMasterClear();
        await(() -> shadowOf(service).isStoppedBySelf());
        // These are the exact codes, in order, that APHandler logged handling, as parsed by
        // handled.
        assertEquals(Arrays.asList(3, 0, 1, 10, 1001, 1002, 2), handled());
        // FactoryPhone logs each request as space-separated lowercase hex bytes, so these are the
        // exact request payloads expected.
        assertTrue(logged("FactoryPhone", "06 01 00 09 00 00 42 54 55"));
        assertTrue(logged("FactoryPhone", "0c 01 00 05 02"));
        assertEquals("TRUE", read("/efs/imei/ap_key.dat"));
        assertEquals("BTU", read("/efs/imei/mps_code.dat"));
        // The block flag is set on success, so a later CSC modem broadcast is aborted, as Job 2
        // shows.
        assertTrue(APPreference.getPrefCscModemBlockFlag(app));
        assertTrue(read("/efs/imei/ap.log").startsWith(APFileWriter.getCurrentTime().substring(0, 4)));
        assertTrue(read("/efs/imei/ap.log").contains("AutoPreconfig succeed in setting BTU"));
    }

    // Job 6
    @Test
    public void severalMatchesOfferAChoiceExceptInUniversalMode() throws Exception {
        folder("BTU", "XEU,GLOBAL", "UK", network("23410", "O2", ""));
        folder("GIF", "XEU,GLOBAL", "UK", network("23410", "Giffgaff", ""));
        active("XEU,UNIVERSAL");
        AutoPreconfigService universal = preconfigure("23410", null);
        await(() -> shadowOf(universal).isStoppedBySelf());
        // In UNIVERSAL mode, two matching folders end the pass with no dialog and no flag.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(read("/efs/imei/ap_key.dat"));

        active("XEU,GLOBAL");
        preconfigure("23410", null);
        AlertDialog choice = awaitDialog(null);
        // The list order is not assumed; the Giffgaff row's index, 0 or 1, is looked up by its
        // text.
        int giffgaff = "Giffgaff".equals(choice.getListView().getAdapter().getItem(0).toString()) ? 0 : 1;
        choice.getListView().performItemClick(null, giffgaff, giffgaff);
        click(choice, DialogInterface.BUTTON_POSITIVE);
        // Confirming the choice opens a second dialog, and passing choice makes awaitDialog wait
        // for that new one.
        click(awaitDialog(choice), DialogInterface.BUTTON_POSITIVE);
        awaitMasterClear();
        assertEquals("GIF", read("/efs/imei/mps_code.dat"));
    }

    // Job 7
    @Test
    public void remindMeLaterLeavesNoMarkAndCancelMarksTheRunDone() throws Exception {
        active("XEU,GLOBAL");
        folder("BTU", "XEU,GLOBAL", "UK", network("23410", "O2", ""));
        AutoPreconfigService later = preconfigure("23410", null);
        AlertDialog prompt = awaitDialog(null);
        click(prompt, DialogInterface.BUTTON_NEUTRAL);
        await(() -> shadowOf(later).isStoppedBySelf());
        assertNull(read("/efs/imei/ap_key.dat"));

        AutoPreconfigService cancelled = preconfigure("23410", null);
        // Passing the dismissed first prompt makes awaitDialog skip it, although it may still be
        // the latest dialog recorded.
        click(awaitDialog(prompt), DialogInterface.BUTTON_NEGATIVE);
        await(() -> shadowOf(cancelled).isStoppedBySelf());
        assertEquals("TRUE", read("/efs/imei/ap_key.dat"));
        assertTrue(ShadowLog.getLogsForTag("FactoryPhone").isEmpty());
    }

    @Test
    public void orangeModeCountsPostponementsDownAndThenOnlyOffersOk() throws Exception {
        active("XEU,ORANGE");
        folder("FTM", "XEU,ORANGE", "France", network("20801", "Orange F", ""));
        AlertDialog previous = null;
        // The flag file reads 2 during the first prompt and 1 during the second. After the second
        // postponement it reads 0, and the third prompt hides the neutral button.
        for (String count : new String[] {"2", "1"}) {
            AutoPreconfigService service = preconfigure("20801", null);
            previous = awaitDialog(previous);
            assertEquals(View.VISIBLE, previous.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            assertEquals(count, read("/efs/imei/ap_key.dat"));
            click(previous, DialogInterface.BUTTON_NEUTRAL);
            await(() -> shadowOf(service).isStoppedBySelf());
        }
        assertEquals("0", read("/efs/imei/ap_key.dat"));

        preconfigure("20801", null);
        AlertDialog last = awaitDialog(previous);
        assertEquals(View.GONE, last.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(last, DialogInterface.BUTTON_POSITIVE);
        awaitMasterClear();
        // After OK, the last dialog shown is the progress dialog, not the prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals("FTM", read("/efs/imei/mps_code.dat"));
    }

    @Test
    public void subsetCodeAndSpNameNarrowSeveralMatchesToOne() throws Exception {
        active("XEU,GLOBAL");
        folder("BTU", "XEU,GLOBAL", "UK", network("23410", "O2", "<SubsetCode>28</SubsetCode>"));
        folder("GIF", "XEU,GLOBAL", "Giffland", network("23410", "Giffgaff", ""));
        folder("VIR", "XEU,GLOBAL", "Virginia", network("23410", "Virgin", "<SPName>Virgin</SPName>"));
        // All three folders share 23410. With GID1 "28", the single-variant prompt names UK, so
        // only BTU's SubsetCode entry remains.
        AutoPreconfigService service = preconfigure("23410", "28");

        AlertDialog prompt = awaitDialog(null);
        assertEquals(app.getString(R.string.welcome_single_variant, "UK"), shadowOf(prompt).getMessage());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    // Job 8: the flag each mode writes when no sales code fits
    @Test
    public void noMatchMarksSkippedOrDoneAsTheModeSays() throws Exception {
        folder("BTU", "XEU,GLOBAL", "UK", network("23410", "O2", ""));
        // Each row pairs a mode with the flag expected after no folder matches 20801; null means
        // ap_key.dat must not exist.
        String[][] expected = {{"XEU,GLOBAL_SIMPLE", "SKIPPED"}, {"XEU,ORANGE", "TRUE"}, {"XEU,GLOBAL", null}};
        for (String[] modeAndFlag : expected) {
            // The tree is cleared every round, so the previous round's flag cannot stop the pass
            // as already done.
            delete(new File("/efs/imei"));
            active(modeAndFlag[0]);
            AutoPreconfigService service = preconfigure("20801", null);
            await(() -> shadowOf(service).isStoppedBySelf());
            // The mode string is the assertion message, so a failure names the round that broke.
            assertEquals(modeAndFlag[0], modeAndFlag[1], read("/efs/imei/ap_key.dat"));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void currentSalesCodeMarksDoneWithoutPrompt() throws Exception {
        active("XEU,GLOBAL");
        folder("XEU", "XEU,GLOBAL", "UK", network("23410", "O2", ""));
        AutoPreconfigService service = preconfigure("23410", null);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("TRUE", read("/efs/imei/ap_key.dat"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowLog.getLogsForTag("FactoryPhone").isEmpty());
    }

    @Test
    public void passStopsAtOnceWhenDoneOrCodesDifferOrMccMncIsEmpty() throws Exception {
        active("XEU,GLOBAL");
        folder("BTU", "XEU,GLOBAL", "UK", network("23410", "O2", ""));
        write("/efs/imei/ap_key.dat", "TRUE");
        AutoPreconfigService done = preconfigure("23410", null);
        await(() -> shadowOf(done).isStoppedBySelf());
        assertTrue(logged("AutoPreconfig", "AutoPreconfig is already Done."));

        delete(new File("/efs/imei"));
        AutoPreconfigService empty = preconfigure("", null);
        await(() -> shadowOf(empty).isStoppedBySelf());
        assertTrue(logged("AutoPreconfig", "Mcc/mnc isn't passed. Cannot continue anymore."));

        SystemProperties.set("ro.csc.sales_code", "BTU");
        preconfigure("23410", null);
        // This case is awaited through its log line, not through the service stopping itself.
        await(() -> logged("AutoPreconfig", "error during loading Values."));
        assertTrue(logged("AutoPreconfig", "Default SalesCode/Current SalesCode: XEU/BTU is not matched."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(read("/efs/imei/ap_key.dat"));
    }

    /**
     * This returns the inner part of one NetworkInfo; extra follows NetworkName, for example
     * "<SPCode/>" or "<SubsetCode>28</SubsetCode>".
     */
    private static String network(String mccmnc, String name, String extra) {
        return "<MCCMNC>" + mccmnc + "</MCCMNC>\n      <NetworkName>" + name + "</NetworkName>" + extra;
    }

    /**
     * CscFeature reads this file on every call, so rewriting it mid-test changes the mode at once,
     * as Jobs 1, 6 and 8 rely on.
     */
    private static void active(String feature) throws Exception {
        write("/system/csc/others.xml", others(feature));
    }

    /**
     * For "XEU,GLOBAL", this produces CscData/FeatureSet/CscFeature_Common_AutoConfigurationType
     * holding exactly that text.
     */
    private static String others(String feature) {
        return "<CscData>\n  <FeatureSet>\n    <CscFeature_Common_AutoConfigurationType>" + feature
                + "</CscFeature_Common_AutoConfigurationType>\n  </FeatureSet>\n</CscData>\n";
    }

    /**
     * For example, folder("BTU", ...) writes /system/csc/BTU/system/csc/others.xml and
     * customer.xml. Each network string becomes one NetworkInfo under GeneralInfo, and every
     * folder gets the same Settings block.
     */
    private static void folder(String code, String feature, String country, String... networks) throws Exception {
        String dir = "/system/csc/" + code + "/system/csc/";
        write(dir + "others.xml", others(feature));
        StringBuilder xml = new StringBuilder("<CustomerData>\n  <GeneralInfo>\n    <Country>" + country + "</Country>\n");
        for (String network : networks) {
            xml.append("    <NetworkInfo>\n      ").append(network).append("\n    </NetworkInfo>\n");
        }
        xml.append("  </GeneralInfo>\n  <Settings>\n    <Main>\n      <Phone>\n        <DefLanguageNoSIM>english</DefLanguageNoSIM>\n")
                .append("      </Phone>\n    </Main>\n  </Settings>\n</CustomerData>\n");
        write(dir + "customer.xml", xml.toString());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before the caller asserts on their
        // effects.
        shadowMainLooper().idle();
    }

    /** The host's part for a started service: build it with the intent the receiver started. */
    private AutoPreconfigService start(Intent intent) {
        ServiceController<AutoPreconfigService> controller = Robolectric.buildService(AutoPreconfigService.class, intent);
        services.add(controller);
        // The service starts with flags 0 and start id 1, the way a host would deliver one start
        // command.
        return controller.create().startCommand(0, 1).get();
    }

    /** The telephony framework binds the service and sends message 3 with the SIM's identity. */
    private AutoPreconfigService preconfigure(String mccmnc, String gid1) throws Exception {
        Intent bind = new Intent(app, AutoPreconfigService.class);
        ServiceController<AutoPreconfigService> controller = Robolectric.buildService(AutoPreconfigService.class, bind);
        services.add(controller);
        AutoPreconfigService service = controller.create().get();
        Intent sim = new Intent().putExtra("MCCMNC", mccmnc).putExtra("GID1", gid1);
        // The service is created but never started; onBind's binder is wrapped in a Messenger, and
        // the SIM intent travels as the message's obj. A null gid1 puts a null GID1 extra.
        new Messenger(service.onBind(bind)).send(Message.obtain(null, 3, sim));
        return service;
    }

    private static AlertDialog awaitDialog(AlertDialog previous) throws Exception {
        await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Checking latest != previous skips a dialog seen earlier, and isShowing skips one
            // already dismissed.
            return latest != null && latest != previous && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // performClick runs the listener the service attached to that button.
        dialog.getButton(button).performClick();
    }

    private void awaitMasterClear() throws Exception {
        // The test polls every broadcast recorded so far for MASTER_CLEAR, which a successful pass
        // sends at its end.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "android.intent.action.MASTER_CLEAR".equals(intent.getAction())));
    }

    /** The message codes APHandler handled, in order. */
    private static List<Integer> handled() {
        String prefix = "APHandler handleMessage msg.what = ";
        // For example, the line "APHandler handleMessage msg.what = 1001" yields 1001; lines
        // without the prefix are skipped.
        return ShadowLog.getLogsForTag("AutoPreconfig").stream().filter(item -> item.msg.startsWith(prefix))
                .map(item -> Integer.valueOf(item.msg.substring(prefix.length()))).collect(Collectors.toList());
    }

    /** The pass's worker thread, found by its run() frame. */
    private static Thread worker() {
        // The pattern matches anonymous classes of the service such as AutoPreconfigService$2. If
        // no thread matches, get() throws NoSuchElementException.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> Arrays.stream(entry.getValue()).anyMatch(frame -> "run".equals(frame.getMethodName())
                        && frame.getClassName().matches(".*AutoPreconfigService\\$\\d+")))
                .map(Map.Entry::getKey).findFirst().get();
    }

    private static Looper apHandlerLooper() {
        // The cast assumes the thread named APHandler is a HandlerThread, and get() throws if no
        // such thread is alive.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> "APHandler".equals(thread.getName()))
                .map(thread -> ((HandlerThread) thread).getLooper()).findFirst().get();
    }

    private static boolean logged(String tag, String text) {
        // This is a substring match on any line logged under the tag, so a longer message still
        // counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // The condition is checked before each 20 ms sleep, for up to 10000 ms; after that, fail
        // throws an AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    private static String read(String path) throws Exception {
        File file = new File(path);
        // A missing file gives null, so assertNull(read(...)) means the file was never written;
        // bytes decode with the default charset.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(path);
        // mkdirs creates the whole path, so a write works right after delete has removed it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion. A
        // failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
