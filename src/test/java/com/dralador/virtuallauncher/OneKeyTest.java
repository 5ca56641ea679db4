/*
 * Robolectric tests cover the one-key screen, the target download and USB attach against the local
 * StubServer, whose recorded requests and query values the tests assert on. setUp starts the
 * server, moves the clock past the boot window, grants storage, stores the agreement, writes a
 * serial into lastsn.json in the yfyOkHttp cache directory and empties FileProvider's root cache.
 * throughGate opens MainOneKeyActivity with the intent MainActivity starts. throughTheAd then
 * waits for the cache files, plays AdVideoView to its end and hands its result back. started and
 * waitFor poll, because work happens on background threads and in posted main-looper tasks. Files
 * in the cache directory are both fixtures written before launch and results checked afterwards.
 */
package com.dralador.virtuallauncher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.dralador.stubs.DongleDevice;
import com.dralador.stubs.StubServer;
import com.dralador.virtuallauncher.ui.activity.yjt.AdVideoView;
import com.dralador.virtuallauncher.ui.activity.yjt.DownloadActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.MainActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.MainOneKeyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-16: one-key launch, target download, USB attach. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {

    /**
     * Package the served config names as the target; install(TARGET) makes it present, and the
     * download tests expect it as targetPackageName.
     */
    private static final String TARGET = "com.example.target";
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Started first so the requests made as soon as the one-key screen is created reach it.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // past the 30 s boot window, as a box that has been up for a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Granted so the gate opens without the permission dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // hasagree 1 makes the gate start MainOneKeyActivity instead of the agreement screen.
        app.getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).edit().putInt("hasagree", 1).commit();
        // Cache directory the screen and the download use; config, ad, choice and downloaded files
        // are checked here.
        dir = new File(App.getInstance().basePath + "/yfyOkHttp");
        dir.mkdirs();
        // Default serial, which the server answers with a config naming TARGET; tests wanting
        // another config overwrite it before opening the screen.
        sn("R103190300000");
        // FileProvider keeps the roots it read in a static cache: each test has its own storage
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection needs it made accessible before the static map can
        // be read.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private void sn(String sn) throws Exception {
        // Writes the serial as raw bytes, without any JSON wrapping.
        Files.write(new File(dir, "lastsn.json").toPath(), sn.getBytes());
    }

    private static void waitFor(BooleanSupplier done, boolean idle) {
        // Gives up after 200 failed checks: at 50 ms of real sleep each that is about 10 s, and
        // with idle on the main looper also moves 100 ms of fake time per round, 20 s in all.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 200);
            if (idle) {
                // Runs posted and delayed main-thread work, such as UI updates that background
                // threads post back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Real sleep lets background threads progress; an interrupt just ends this round
            // early.
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
    }

    private static Intent started(Activity activity) {
        // A one-element array lets the lambda hand the found intent out of waitFor.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, true);
        return next[0];
    }

    private ActivityController<MainOneKeyActivity> throughGate() {
        // Storage is granted and the agreement stored, so the gate's next intent opens the one-key
        // screen; reusing it gives the screen the gate's extras.
        Intent open = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
        return Robolectric.buildActivity(MainOneKeyActivity.class, open).create().start().resume();
    }

    /** The gate opens the one-key screen; with the ad cached it plays it to its end. */
    private MainOneKeyActivity throughTheAd() {
        ActivityController<MainOneKeyActivity> controller = throughGate();
        // Waits without idling the looper until the ad and loading image are the full served size
        // and operationconfig.json exists.
        waitFor(() -> cached("ad.mp4", "ad.mp4") && cached("loading.png", "load.png") && new File(dir, "operationconfig.json").exists(), false);
        MainOneKeyActivity oneKey = controller.visible().get();
        // The ad is started with its cached path, not a server URL.
        Intent ad = started(oneKey);
        assertEquals(dir + "/ad.mp4", ad.getStringExtra("path"));
        AdVideoView video = Robolectric.buildActivity(AdVideoView.class, ad).setup().get();
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(ad.getStringExtra("path"), view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        // Faking the end of playback makes AdVideoView finish; Robolectric doesn't route results
        // itself, so the result is passed to the one-key screen by hand.
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        shadowOf(oneKey).receiveResult(ad, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        return oneKey;
    }

    /** The server's file is in the cache whole. */
    private boolean cached(String name, String served) {
        // Compares lengths only, so a file still being written doesn't count; a missing file has
        // length 0 and would match only an empty served file.
        return new File(dir, name).length() == new File("stubs/host/files", served).length();
    }

    private void install(String pkg, String label) {
        // Registers the package with a label and a launcher activity named pkg + ".Main", which is
        // what the screen launches; the label is what a match by name compares.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void oneKeyCachesConfigPlaysTheAdAndOpensTheDownloadForAMissingTarget() throws Exception {
        // No target is installed, so after the ad the screen must offer the download.
        MainOneKeyActivity oneKey = throughTheAd();
        assertEquals("R103190300000", StubServer.received("kGetConfig").get(0).query.get("sn"));
        assertEquals("R103190300000", StubServer.received("kOperationConfig").get(0).query.get("sn"));
        assertEquals("load_image", StubServer.received("kGetKeyValue").get(0).query.get("keyName"));
        // The raw config and the operation config served by the stub are cached as files.
        assertTrue(new String(Files.readAllBytes(new File(dir, "lastConfig.json").toPath())).contains("Lobby TV"));
        assertEquals("{}", new String(Files.readAllBytes(new File(dir, "operationconfig.json").toPath())));
        ImageView loading = oneKey.findViewById(R.id.ivGif);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNotNull(loading.getDrawable());
        // The loading image stays visible until the download screen is started, then hides.
        Intent download = started(oneKey);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("http://update.example/files/target.apk", download.getStringExtra("targetUrl"));
        assertEquals(TARGET, download.getStringExtra("targetPackageName"));
        assertEquals(dir.getPath(), download.getStringExtra("basePath"));
    }

    @Test
    public void anInstalledTargetIsLaunchedAndCounted() {
        install(TARGET, "Target");
        MainOneKeyActivity oneKey = throughTheAd();
        // With the target installed, it is launched and the one-key screen closes.
        Intent launch = started(oneKey);
        assertEquals(TARGET + ".Main", launch.getComponent().getClassName());
        assertTrue(oneKey.isFinishing());
        // The usage report is sent after the launch, so the test waits for it.
        waitFor(() -> StubServer.received("kUseData").size() == 1, false);
        // The reported type ends with the launched app's label, here "Target".
        assertEquals("tv\u952e\u8c03\u8d77targetTarget", StubServer.received("kDataCollect").get(0).query.get("type"));
        StubServer.Received use = StubServer.received("kUseData").get(0);
        // The brand the device reports under Robolectric.
        assertEquals("robolectric", use.query.get("brand"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), use.query.get("statistics_date"));
    }

    @Test
    public void anAppOfTheTargetsNameIsLaunchedAndBecomesTheChoice() throws Exception {
        // Different package, same label as the target: the screen finds it by label.
        install("com.example.target2", "Target");
        MainOneKeyActivity oneKey = throughTheAd();
        assertEquals("com.example.target2.Main", started(oneKey).getComponent().getClassName());
        // The choice is saved as package, "&&&&" and label.
        assertEquals("com.example.target2&&&&Target", new String(Files.readAllBytes(new File(dir, "choosetarget.json").toPath())));
    }

    @Test
    public void theSavedChoiceComesFirst() throws Exception {
        sn("R103190300001"); // its config names HDMI as the target, but a saved choice goes first
        install("com.example.other", "Other");
        // The choice file is written before the screen opens, in the format the previous test saw
        // saved.
        Files.write(new File(dir, "choosetarget.json").toPath(), "com.example.other&&&&Other".getBytes());
        // Without a call to throughTheAd the saved choice must still be launched.
        MainOneKeyActivity oneKey = throughGate().get();
        assertEquals("com.example.other.Main", started(oneKey).getComponent().getClassName());
        waitFor(() -> StubServer.received("kDataCollect").size() == 1, false);
        assertEquals("tv\u952e\u8c03\u8d77targetOther", StubServer.received("kDataCollect").get(0).query.get("type"));
    }

    @Test
    public void anHdmiTargetClosesTheScreenOnThisBrand() throws Exception {
        // This serial's config names HDMI as the target; with no saved choice the screen closes
        // without starting or reporting anything.
        sn("R103190300001");
        MainOneKeyActivity oneKey = throughGate().get();
        waitFor(oneKey::isFinishing, true);
        assertNull(shadowOf(oneKey).getNextStartedActivity());
        assertTrue(StubServer.received("kDataCollect").isEmpty());
    }

    @Test
    public void onAFirstRunTheDonglesSnFetchesTheConfigAndLaunchesTheTarget() throws Exception {
        // No stored serial, so the screen must take the one the dongle supplies.
        new File(dir, "lastsn.json").delete();
        install(TARGET, "Target");
        DongleDevice.standard().plugIn(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is started from the application context, not from an activity.
        Intent open = shadowOf(app).getNextStartedActivity();
        MainOneKeyActivity oneKey = Robolectric.buildActivity(MainOneKeyActivity.class, open).create().start().resume().get();
        assertEquals(TARGET + ".Main", started(oneKey).getComponent().getClassName());
        waitFor(() -> StubServer.received("kUseData").size() == 1, false);
        // The dongle's serial equals the default one, so the config is the same and TARGET is
        // launched.
        assertEquals("R103190300000", StubServer.received("kUseData").get(0).query.get("sn"));
    }

    @Test
    public void aBootDelayThatIsNoNumberIsSkipped() throws Exception {
        // A delay that isn't a number.
        Files.write(new File(dir, "operationconfig.json").toPath(), "{\"delay\":\"5s\"}".getBytes());
        ReflectionHelpers.setStaticField(MainOneKeyActivity.class, "kOSStartlmt", Long.MAX_VALUE); // just booted
        try {
            // Inside the boot window, a delay that can't be parsed must not close the screen at
            // create.
            assertFalse(Robolectric.buildActivity(MainOneKeyActivity.class).create().get().isFinishing());
        } finally {
            // Restored in finally because the field is static and later tests depend on the 30 s
            // window.
            ReflectionHelpers.setStaticField(MainOneKeyActivity.class, "kOSStartlmt", 30 * 1000L);
        }
    }

    @Test
    public void withoutNetworkItToastsAndCloses() {
        // With no active network, the screen toasts before making any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainOneKeyActivity oneKey = throughGate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u7f51\u7edc\u5f00\u5c0f\u5dee\u4e86\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", ShadowToast.getTextOfLatestToast());
        assertTrue(oneKey.isFinishing());
        assertTrue(StubServer.received("kGetConfig").isEmpty());
    }

    @Test
    public void aFailedConfigWithoutDongleAsksForItAndCloses() throws Exception {
        // With the server down the config fetch fails, and no dongle has been plugged in.
        StubServer.stop();
        MainOneKeyActivity oneKey = throughGate().get();
        waitFor(oneKey::isFinishing, true);
        assertEquals("\u8bf7\u63d2\u5165USB\u7535\u89c6\u68d2\u540e\u91cd\u8bd5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOpensTheInstallerAndClosesOnceInstalled() throws Exception {
        DownloadActivity download = download("http://update.example/files/target.apk");
        Intent installer = started(download);
        // The installer gets a content URI from the app's FileProvider for the saved apk, not a
        // file path.
        assertEquals("content://com.dralador.virtuallauncher.fileprovider/root/yfyOkHttp/target.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("100%", ((TextView) download.findViewById(R.id.dlPercent)).getText().toString());
        assertEquals(100, ((SeekBar) download.findViewById(R.id.dlProgressBar)).getProgress());
        // The saved apk must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/files/target.apk").toPath()),
                Files.readAllBytes(new File(dir, "target.apk").toPath()));
        // The screen keeps waiting for the install: 3 s of looper time without it, and it is still
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(download.isFinishing());
        install(TARGET, "Target");
        // It polls for the package and closes once it appears.
        waitFor(download::isFinishing, true);
    }

    @Test
    public void aDownloadWithoutLengthCompletesAndAFailedOneCanBeRetried() throws Exception {
        DownloadActivity noLength = download("http://update.example/files/target.apk?nolength=1");
        // A LinkedHashSet keeps each label once, in order of first appearance.
        Set<String> shown = new LinkedHashSet<>();
        ((TextView) noLength.findViewById(R.id.dlPercent)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        assertEquals(Intent.ACTION_VIEW, started(noLength).getAction());
        assertEquals(Arrays.asList("0%", "100%"), new ArrayList<>(shown)); // the length is unknown until the end
        noLength.onKeyDown(KeyEvent.KEYCODE_BACK, null); // stops its install polling
        // With the server down, the next download fails.
        StubServer.stop();
        DownloadActivity failed = download("http://update.example/files/target.apk");
        // Real time for the failing background request, then the looper runs what it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(failed).getNextStartedActivity());
        StubServer.start();
        // Restarting the server and clicking the button again retries, and this time the installer
        // opens.
        failed.findViewById(R.id.dlButton).performClick();
        assertEquals(Intent.ACTION_VIEW, started(failed).getAction());
        failed.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    @Test
    public void aPackageTheServerLacksIsNeitherSavedNorInstalled() throws Exception {
        // The server lacks this file, so no installer starts and no partial file is left behind.
        DownloadActivity missing = download("http://update.example/files/missing.apk");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertFalse(new File(dir, "missing.apk").exists());
    }

    private DownloadActivity download(String url) {
        // Carries the extras the one-key screen sends, plus targetName.
        Intent intent = new Intent(app, DownloadActivity.class).putExtra("targetUrl", url).putExtra("targetName", "Target")
                .putExtra("targetPackageName", TARGET).putExtra("basePath", dir.getPath());
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        Button button = download.findViewById(R.id.dlButton);
        // The download starts only on a click; the button's label is checked right after it.
        button.performClick();
        assertEquals("\u4e0b\u8f7d\u4e2d\u2026", button.getText().toString());
        return download;
    }

    @Test
    public void attachingAUsbDeviceOpensTheOneKeyScreenInANewTaskWhichLeavesTheDongleServiceAlive() throws Exception {
        sn("R103190300001");
        DongleDevice dongle = DongleDevice.standard();
        // Attaching the dongle makes the application start the one-key screen itself.
        dongle.plugIn(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainOneKeyActivity.class.getName(), open.getComponent().getClassName());
        // Started from the application rather than from an activity, the screen needs a new task.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<MainOneKeyActivity> oneKey = Robolectric.buildActivity(MainOneKeyActivity.class, open).create().start().resume();
        // This serial's HDMI target makes the screen close on its own.
        waitFor(oneKey.get()::isFinishing, true);
        // Destroying the screen must not end the dongle service.
        oneKey.pause().stop().destroy();
        List<String> heard = new ArrayList<>();
        // The service held by the application still gets the detach after the screen is gone.
        App.INSTANCE.nanoVoiceService.setUsbActionCallBack(new NanoUsbActionCallBack() {
            public void onUsbAttaced() { }
            public void onUsbDetaced() { heard.add("detached"); }
            public void onUsbPermission(boolean granted) { }
            public void onUsbConnection(boolean connected) { }
        });
        dongle.unplug(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("detached"), heard);
    }
}
