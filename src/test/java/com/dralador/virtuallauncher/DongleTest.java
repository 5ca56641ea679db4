/*
 * Robolectric tests that drive the one-key settings screen (GuideActivity), the SN QR screen
 * (GetSnActivity), the update screen (ForceUpdateActivity) and App's shared NanoVoiceService
 * against a DongleDevice plugged into the app's USB host and StubServer, whose received() lists
 * the requests it got. The code under test answers on background threads, so await keeps running
 * the main looper in 100 ms steps until a condition holds. setUp starts the server, marks the
 * app's process as on top and clears FileProvider's cache; tearDown destroys every screen still
 * open and releases the service, so no thread or timer of one test reaches the next test's dongle.
 */
package com.dralador.virtuallauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.android.NanoAppSet.NanoUsbOtaCallBack;
import com.android.NanoAppSet.NanoUsbVersionCallBack;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.dralador.stubs.DongleDevice;
import com.dralador.stubs.StubServer;
import com.dralador.virtuallauncher.ui.activity.yjt.ForceUpdateActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.GetSnActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.GuideActivity;
import com.dralador.virtuallauncher.util.UploadKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-20: the dongle service, one-key settings, SN binding, firmware and app update. */
@RunWith(RobolectricTestRunner.class)
public class DongleTest {

    /**
     * The SN the standard dongle reports and the server binds; typing its twelve digits without
     * the leading R gives the same value as GetSnActivity's result.
     */
    private static final String SN = "R103190300000";
    private Application app;
    /**
     * Thread-safe list, because service callbacks add events on their own threads while await
     * reads them on the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A manual clock for Rx computation timers: once useTestClock has run, time moves only through
     * advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    /** The screens this test opened and not yet destroyed, with the last step each reached. */
    private final Map<Activity, String> screens = new LinkedHashMap<>();
    /**
     * Keeps each screen's latest lifecycle step so tearDown knows which of pause and stop the
     * screen still needs before destroy.
     */
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle state) { screens.put(a, "created"); }
        public void onActivityStarted(Activity a) { screens.put(a, "started"); }
        public void onActivityResumed(Activity a) { screens.put(a, "resumed"); }
        public void onActivityPaused(Activity a) { screens.put(a, "paused"); }
        public void onActivityStopped(Activity a) { screens.put(a, "stopped"); }
        public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        public void onActivityDestroyed(Activity a) { screens.remove(a); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(tracker);
        // Starts StubServer, which answers the app's server calls and file downloads throughout
        // each test.
        StubServer.start();
        // the host reports the app in front as the top process (ActivityManager.PROCESS_STATE_TOP)
        app.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0).processState = 2;
        // FileProvider keeps the roots of an earlier test's storage in a static cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Ends what the test leaves running, as the system does when the app goes: its open screens
     * are destroyed and App's dongle service released. Otherwise they outlive the test while the
     * USB host (one device list for every UsbManager) already shows the next test's dongle, and a
     * late callback, such as the one-key settings' 1 s version timer, has the old service start a
     * read thread on that dongle that takes the replies meant for the new service.
     */
    @After
    public void tearDown() {
        // A fresh Instrumentation calls the lifecycle methods directly on each screen left open.
        Instrumentation host = new Instrumentation();
        // The loop walks a copy, because callActivityOnDestroy reaches onActivityDestroyed, which
        // removes the screen from the map.
        for (Activity a : new ArrayList<>(screens.keySet())) {
            String step = screens.get(a);
            // A resumed screen is paused, then stopped; a started or paused one is only stopped; a
            // created or stopped one goes straight to destroy.
            if (step.equals("resumed")) host.callActivityOnPause(a);
            if (!step.equals("created") && !step.equals("stopped")) host.callActivityOnStop(a);
            host.callActivityOnDestroy(a);
        }
        // App creates the service in onCreate for every test, so it is released even when no
        // screen used it.
        App.INSTANCE.nanoVoiceService.onRelease();
        // Drops useTestClock's and the trampoline IO handlers so the next test runs on the real
        // schedulers.
        RxJavaPlugins.reset();
    }

    /** Rx timers (the 10 s SN wait, the 300 s QR expiry) then run on a clock the test moves. */
    private void useTestClock() {
        // The handler applies to schedulers looked up afterwards, so it must run before the screen
        // under test subscribes to its timers.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds of 100 ms of looper time plus 50 ms of real sleep, at least 30 s of
        // wall time, before failing with the recorded events as the message.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(events.toString(), done.call());
    }

    private void await(String event) throws Exception {
        await(() -> events.contains(event));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the kUpdateData requests whose query has both the given type and status; for example
     * updates("3", "0") returns the reports with type=3 and status=0.
     */
    private List<StubServer.Received> updates(String type, String status) {
        List<StubServer.Received> list = new CopyOnWriteArrayList<>(StubServer.received("kUpdateData"));
        list.removeIf(r -> !(type.equals(r.query.get("type")) && status.equals(r.query.get("status"))));
        return list;
    }

    /** A first visit: the SN and both versions come from the dongle, the rest from the server. */
    private GuideActivity openGuide() throws Exception {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        // Waits for the remote firmware line, which needs the dongle's reply, before a test reads
        // the rest of the screen.
        await(() -> text(guide, R.id.tvRCVersion).startsWith("当前遥控器固件版本为1"));
        return guide;
    }

    @Test
    public void oneKeySettingsShowTheDongleAndTheServer() throws Exception {
        DongleDevice dongle = DongleDevice.standard();
        // The dongle is plugged in before the screen opens, so the screen finds it on its first
        // look.
        dongle.plugIn(app);
        GuideActivity guide = openGuide();
        assertEquals("SN信息：" + SN, text(guide, R.id.tvSn));
        assertEquals("渠道信息：Lobby TV", text(guide, R.id.tvChannel));
        assertEquals("当前亦键通启动程序为：Target", text(guide, R.id.tvTarget));
        assertEquals("当前USB电视棒固件版本为1，最新版本为2。", text(guide, R.id.tvDongleVersion));
        assertEquals("当前遥控器固件版本为1，最新版本为2。", text(guide, R.id.tvRCVersion));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.tvUpdate).getVisibility());
        // The customer-service image is asked for with keyName config_page_image, and the await
        // shows the image reached the view.
        assertEquals("config_page_image", StubServer.received("kGetKeyValue").get(0).query.get("keyName"));
        await(() -> ((ImageView) guide.findViewById(R.id.ivCustomerService)).getDrawable() != null);

        // Dismisses the tips overlay, then opens the target list; idle lets the RecyclerView lay
        // out its rows before a holder is looked up.
        guide.findViewById(R.id.btnNeedTips).performClick();
        assertEquals(View.GONE, guide.findViewById(R.id.rlNeedTips).getVisibility());
        guide.findViewById(R.id.tvChoose).performClick();
        RecyclerView list = guide.findViewById(R.id.rvChooseList);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getItemCount() > 1);
        // The first row is the HDMI entry, as the target line then shows.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("当前亦键通启动程序为：HDMI", text(guide, R.id.tvTarget));

        // Raising the remote's version and refreshing shows the screen reads the version from the
        // dongle again, while the SN line stays as it was.
        dongle.remoteVersion = 2;
        guide.findViewById(R.id.tvRefresh).performClick();
        await(() -> text(guide, R.id.tvRCVersion).startsWith("当前遥控器固件版本为2"));
        assertEquals("SN信息：" + SN, text(guide, R.id.tvSn));

        // With keys set, the upload-log button posts to the log store, seen as a request under
        // /lb.
        UploadKeeper.setAKSK("LTAIstandin", "standin-secret");
        guide.findViewById(R.id.tvUploadLog).performClick();
        await(() -> !StubServer.received("/lb").isEmpty());
    }

    @Test
    public void withoutDongleTheOverlayClosesTheScreen() {
        // No dongle is plugged in, so the screen shows its need-dongle overlay, whose button
        // finishes the screen.
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.rlNeedDongle).getVisibility());
        guide.findViewById(R.id.btnNeedDongle).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void snIsBoundThroughTheQrCode() throws Exception {
        useTestClock();
        // A dongle with an empty SN: after the 10 s wait on the test clock the screen asks no
        // config and opens GetSnActivity with request code 2001.
        new DongleDevice("", "DGL150V01", 1, 2900).plugIn(app);
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubServer.received("kGetConfig").isEmpty());
        ShadowActivity.IntentForResult asked = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(GetSnActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(2001, asked.requestCode);

        GetSnActivity getSn = Robolectric.buildActivity(GetSnActivity.class, asked.intent).setup().get();
        await(() -> ((ImageView) getSn.findViewById(R.id.ivCode)).getDrawable() != null);
        // The uuid the screen sent with getEwm is bound to SN on the server; the screen's
        // getEwmResult poll then finishes it with the SN as result.
        String uuid = StubServer.received("getEwm").get(0).query.get("uuid");
        StubServer.bind(uuid, SN);
        await(getSn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(getSn).getResultCode());
        assertEquals(SN, shadowOf(getSn).getResultIntent().getStringExtra("result"));

        // The result is delivered to the guide screen by hand; the SN then shows on it and is sent
        // with the config request.
        shadowOf(guide).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(getSn).getResultIntent());
        await(() -> text(guide, R.id.tvSn).equals("SN信息：" + SN));
        assertEquals(SN, StubServer.received("kGetConfig").get(0).query.get("sn"));
    }

    @Test
    public void qrExpiresAndTypedSnIsChecked() throws Exception {
        useTestClock();
        // Trampoline runs IO work at once on the subscribing thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        GetSnActivity getSn = Robolectric.setupActivity(GetSnActivity.class);
        View expired = getSn.findViewById(R.id.llCodeExpire);
        await(() -> ((ImageView) getSn.findViewById(R.id.ivCode)).getDrawable() != null);
        // The expiry timer starts after the code's image is posted, so wait for the timer itself.
        await(() -> {
            // Reads the private CompositeDisposable; one entry means the 300 s expiry timer is
            // subscribed, so advancing the clock now fires it.
            CompositeDisposable timer = ReflectionHelpers.getField(getSn, "queryExpireDisposable");
            return timer != null && timer.size() == 1;
        });
        clock.advanceTimeBy(300, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, expired.getVisibility());
        // ENTER on the expired overlay asks for a new code, hence the second getEwm request.
        getSn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> expired.getVisibility() == View.GONE);
        assertEquals(2, StubServer.received("getEwm").size());

        // DPAD_DOWN moves focus to the SN field.
        getSn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        EditText typed = getSn.findViewById(R.id.et_sn);
        assertTrue(typed.hasFocus());
        // 10319030000 has eleven digits and fails the length check; 103191300000 has twelve but
        // fails the format check; 103190300000 passes, comes back with an R in front and is saved
        // to lastsn.json.
        typed.setText("10319030000");
        getSn.findViewById(R.id.tv_sure).performClick();
        assertEquals("输入的SN号位数不正确，请确认后重新输入", ShadowToast.getTextOfLatestToast());
        typed.setText("103191300000");
        getSn.findViewById(R.id.tv_sure).performClick();
        assertEquals("输入的SN号格式不正确，请确认后重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(getSn.isFinishing());
        typed.setText("103190300000");
        getSn.findViewById(R.id.tv_sure).performClick();
        assertTrue(getSn.isFinishing());
        assertEquals(SN, shadowOf(getSn).getResultIntent().getStringExtra("result"));
        assertEquals(SN, new String(Files.readAllBytes(new File(App.INSTANCE.basePath, "yfyOkHttp/lastsn.json").toPath())));
    }

    @Test
    public void firmwareAndAppAreUpdatedInTurn() throws Exception {
        DongleDevice dongle = DongleDevice.standard();
        dongle.plugIn(app);
        GuideActivity guide = openGuide();
        // tvUpdate opens ForceUpdateActivity with the remote and dongle firmware URLs from the
        // server.
        guide.findViewById(R.id.tvUpdate).performClick();
        Intent update = shadowOf(guide).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("http://update.example/files/remote.bin", update.getStringExtra("rcUrl"));
        assertEquals("http://update.example/files/dongle.bin", update.getStringExtra("dongleUrl"));

        ForceUpdateActivity force = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        // The screen flashes the remote, then the dongle, then downloads the app; each step leaves
        // one status 0 report, for types 3, 2 and 1, and the installer is started for the APK with
        // the progress bar at 100.
        await(force::isFinishing);
        assertEquals(2, dongle.remoteVersion);
        assertEquals("DGL150V02", dongle.dongleVersion);
        assertEquals(1, updates("3", "0").size());
        assertEquals(1, updates("2", "0").size());
        assertEquals(1, updates("1", "0").size());
        Intent installer = shadowOf(force).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(100, ((android.widget.SeekBar) force.findViewById(R.id.dlProgressBar)).getProgress());
    }

    @Test
    public void sameVersionFirmwareMovesOnAndAFailedDownloadClosesTheScreen() throws Exception {
        // The remote already runs version 2, the same version the intent offers.
        DongleDevice dongle = new DongleDevice(SN, "DGL150V01", 2, 2900);
        dongle.plugIn(app);
        // the remote already runs version 2; nothing listens on port 81
        Intent update = new Intent(app, ForceUpdateActivity.class)
                .putExtra("basePath", App.INSTANCE.basePath + "/yfyOkHttp").putExtra("sn", SN)
                .putExtra("rcUrl", "http://update.example/files/remote.bin").putExtra("rcVersion", "2")
                .putExtra("dongleUrl", "http://update.example:81/files/dongle.bin").putExtra("dongleVersion", "2");
        ForceUpdateActivity force = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        // A remote offered its own version gets a type 3 report with status 1 and is not flashed;
        // the dongle download on port 81 fails, so the screen closes with no type 2 report and the
        // dongle version unchanged.
        await(() -> updates("3", "1").size() == 1);
        await(force::isFinishing);
        assertEquals(2, dongle.remoteVersion);
        assertEquals("DGL150V01", dongle.dongleVersion);
        assertTrue(updates("2", "0").isEmpty() && updates("2", "1").isEmpty());

        // a file the server lacks is neither kept nor flashed
        Intent missing = new Intent(app, ForceUpdateActivity.class)
                .putExtra("basePath", App.INSTANCE.basePath + "/yfyOkHttp").putExtra("sn", SN)
                .putExtra("rcUrl", "http://update.example/files/missing.bin").putExtra("rcVersion", "3");
        // The server has no missing.bin, so the screen closes and keeps no file.
        ForceUpdateActivity gone = Robolectric.buildActivity(ForceUpdateActivity.class, missing).setup().get();
        await(gone::isFinishing);
        assertFalse(new File(App.INSTANCE.basePath, "yfyOkHttp/missing.bin").exists());
    }

    @Test
    public void aRefreshThatGetsNoUsableSnEndsAndCanBeRepeated() throws Exception {
        DongleDevice dongle = DongleDevice.standard();
        dongle.plugIn(app);
        GuideActivity guide = openGuide();
        // A refresh that reads an empty SN still ends, showing tvUpdate again, and a second
        // refresh with the SN restored fills the SN line.
        dongle.sn = "";
        guide.findViewById(R.id.tvRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> guide.findViewById(R.id.tvUpdate).getVisibility() == View.VISIBLE); // the app update is offered again
        dongle.sn = SN;
        guide.findViewById(R.id.tvRefresh).performClick();
        await(() -> text(guide, R.id.tvSn).equals("SN信息：" + SN));
    }

    @Test
    public void updatesAreAskedForWhenNoProcessIsOnTop() throws Exception {
        // processState 4 replaces the 2 set in setUp, so no process is on top; with an SN saved in
        // lastsn.json the screen still asks kGetUpdate once.
        app.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0).processState = 4;
        File sn = new File(App.INSTANCE.basePath, "yfyOkHttp/lastsn.json");
        sn.getParentFile().mkdirs();
        Files.write(sn.toPath(), SN.getBytes());
        Robolectric.setupActivity(GuideActivity.class);
        await(() -> StubServer.received("kGetUpdate").size() == 1);
    }

    @Test
    public void aPollAnsweredAfterTheQrScreenClosedIsNotFollowedByAnother() throws Exception {
        // The QR screen polls getEwmResult; the test stops StubServer and listens on port 80
        // itself to hold the first poll.
        ActivityController<GetSnActivity> controller = Robolectric.buildActivity(GetSnActivity.class).setup();
        await(() -> ((ImageView) controller.get().findViewById(R.id.ivCode)).getDrawable() != null);
        StubServer.stop();
        // the test answers the first poll itself, and only once the screen is gone
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            // Advances main-looper time so the screen's poll is sent to the socket.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            try (Socket poll = server.accept()) {
                // The screen is destroyed before the poll is answered, so the answer arrives after
                // it has closed.
                controller.pause().stop().destroy();
                BufferedReader request = new BufferedReader(new InputStreamReader(poll.getInputStream()));
                // Reads the request's headers up to the empty line before writing the answer.
                while (!request.readLine().isEmpty()) { }
                // Status 0 means the code is not bound yet, which on an open screen leads to
                // another poll.
                String body = "{\"statusCode\":\"200\",\"data\":{\"status\":\"0\",\"sn\":null}}";
                poll.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            }
        }
        StubServer.start();
        // Waits 3 s of real time with the server back; no getEwmResult may arrive in that time.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(StubServer.received("getEwmResult").isEmpty());
    }

    @Test
    public void serviceAnswersWithWhatTheDongleSends() throws Exception {
        // a closed one-key settings screen leaves the shared service working for the next one
        Robolectric.buildActivity(GuideActivity.class).setup().pause().stop().destroy();
        // The callbacks record each event as a string that the test then awaits.
        NanoVoiceService service = App.INSTANCE.nanoVoiceService;
        service.setUsbActionCallBack(new NanoUsbActionCallBack() {
            public void onUsbAttaced() { events.add("attached"); }
            public void onUsbDetaced() { events.add("detached"); }
            public void onUsbPermission(boolean granted) { events.add("permission " + granted); }
            public void onUsbConnection(boolean connected) { events.add("remote " + connected); }
        });
        NanoUsbVersionCallBack versions = (flag, code, info) -> events.add(flag + "/" + code + " " + info);
        DongleDevice dongle = DongleDevice.standard();
        dongle.plugIn(app);
        await("attached");
        await("permission true");
        service.getSnCodeInfo((state, sn) -> events.add(state + " " + sn.trim()));
        await("0 " + SN);
        await("remote true");
        service.getDeviceVersion(versions, 2);
        // Flag 2 asks the dongle, which answers with code 11 and its firmware version.
        await("2/11 DGL150V01");
        service.getDeviceVersion(versions, 1);
        // Flag 1 asks the remote, which answers with codes 11, 12 and 14.
        await("1/11 0001");
        await("1/12 1208");
        await("1/14 2900");
        dongle.unplug(app);
        await("detached");
    }

    @Test
    public void withoutDeviceTheServiceReportsTheDeviceCheckCode() throws Exception {
        // With no dongle the version query gives code 1, the upgrade an error with state 11 and
        // code 1, and the SN query state 1: exactly three events.
        NanoVoiceService service = otaService();
        service.getDeviceVersion((flag, code, info) -> events.add(flag + "/" + code), 2);
        await("2/1");
        service.startUpgrade(1, "/nowhere/remote.bin");
        await("ota error 1/11/1");
        service.getSnCodeInfo((state, sn) -> events.add("sn " + state));
        await("sn 1");
        assertEquals(3, events.size());
    }

    /**
     * The firmware file the upgrade tests flash, resolved from the test's working directory.
     */
    private static final String REMOTE_BIN = new File("stubs/host/files/remote.bin").getAbsolutePath();

    private NanoVoiceService otaService() {
        NanoVoiceService service = App.INSTANCE.nanoVoiceService;
        service.setUsbOtaCallBack(new NanoUsbOtaCallBack() {
            public void onUsbOtaStateChange(int flag, int state) { events.add("ota " + flag + "/" + state); }
            public void onUsbOtaErrorInfo(int flag, int state, int code, String info) { events.add("ota error " + flag + "/" + state + "/" + code); }
            public void onUsbOtaProgress(int flag, float percent) { }
        });
        return service;
    }

    @Test
    public void releaseStopsARunningUpgrade() throws Exception {
        DongleDevice.standard().plugIn(app);
        NanoVoiceService service = otaService();
        // State 12 means the upgrade thread is running; onRelease must end it within 1 s.
        service.startUpgrade(1, REMOTE_BIN);
        await("ota 1/12");
        Thread upgrade = ReflectionHelpers.getField(service, "upgradeThread");
        service.onRelease();
        upgrade.join(1000);
        assertFalse(upgrade.isAlive());
    }

    /** Flashes the firmware, reads the new version back, then offers the same firmware again. */
    private void upgradeTwice(NanoVoiceService service, int flag, String bin, String newVersion) throws Exception {
        // State 10 marks a finished upgrade; the second run of the same file must end with state
        // 20 and not with a second 10.
        String success = "ota " + flag + "/10";
        service.startUpgrade(flag, bin);
        await(success);
        service.getDeviceVersion((f, code, info) -> events.add(f + "/" + code + " " + info), flag);
        await(newVersion);
        service.startUpgrade(flag, bin);
        await(() -> events.contains("ota " + flag + "/20") || Collections.frequency(events, success) > 1);
        assertEquals(1, Collections.frequency(events, success));
    }

    @Test
    public void aSecondUpgradeStartsWithoutTheAcksOfTheFirst() throws Exception {
        DongleDevice.standard().plugIn(app);
        NanoVoiceService service = otaService();
        // The remote is upgraded first, then the dongle, on the same service.
        upgradeTwice(service, 1, REMOTE_BIN, "1/11 0002");
        upgradeTwice(service, 2, new File("stubs/host/files/dongle.bin").getAbsolutePath(), "2/11 DGL150V02");
    }
}
