/*
 * Robolectric tests of the launcher used with a TV remote: the countdown splash, the tab screen's
 * focus, USB tiles and their video lists, URL entry, settings, log and crash uploads, and the
 * self-update. Runs in a landscape xhdpi configuration with touch mode off and a resources shadow
 * that reports config_defaultInTouchMode false, so focus moves as on a box. Activities are opened
 * through open, which records each controller so tearDown can unplug sticks and then pause, stop
 * and destroy them. Background work is awaited by polling that advances the main looper alongside
 * real time, and StubServer's record of requests is checked for log posts, update checks and
 * downloads.
 */
package com.dralador.virtuallauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralador.player.OTVPlayer;
import com.dralador.stubs.StubServer;
import com.dralador.stubs.UsbStick;
import com.dralador.tracker.Tracker;
import com.dralador.virtuallauncher.service.USBReceiver;
import com.dralador.virtuallauncher.ui.activity.UDetailActivity;
import com.dralador.virtuallauncher.ui.activity.player.PlayerActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.GuideActivity;
import com.dralador.virtuallauncher.util.ClickUtils;
import com.dralador.virtuallauncher.util.FileUtils;
import com.dralador.virtuallauncher.util.IpUtil;
import com.dralador.virtuallauncher.util.MyCrashHandler;
import com.dralador.virtuallauncher.util.UploadKeeper;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Jobs 3-7, 11-13 and 21: countdown, tab screen, USB files, URL, settings, log and crash upload, self-update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = TabScreenTest.TvResources.class) // a 1080p TV
public class TabScreenTest {

    /**
     * Serves as a second volume, or as a volume with no videos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Each controller here is paused, stopped and destroyed in tearDown. A test that recreates an
     * activity swaps in the new controller.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The host is a TV box driven by a remote: its framework sets config_defaultInTouchMode false. */
    @Implements(Resources.class)
    public static class TvResources {
        @RealObject
        private Resources real;

        /**
         * Returns false for the touch-mode id. The && short-circuit means that id never reaches
         * the real method; every other id goes to the real getBoolean through the reflector,
         * without re-entering this shadow.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            return id != Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")
                    && reflector(Direct.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean getBoolean(int id);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        // Without this, views would not take focus on keys the way they do on a remote-driven box.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // no touch screen on a TV
    }

    @After
    public void tearDown() {
        // Sticks are pulled first and idle(0) runs the resulting posts. Only then are the
        // activities taken through their lifecycle.
        UsbStick.pullOutAll();
        idle(0);
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds, each moving the looper 100 ms and sleeping 25 ms: about 20 s of looper
        // time and 5 s of real time. The final assertTrue fails if the condition never became
        // true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle(100);
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        // Runs tasks posted at the current looper time, so the screen is laid out before the test
        // reads it.
        idle(0);
        return c.get();
    }

    private MainActivity tabs() {
        return open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private Intent started(Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order. A test that expects a start when none happened fails with a
        // NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A remote's key; an arrow that no view takes moves the focus, as the window's view root does. */
    private static void key(Activity a, int code) {
        boolean taken = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        View focused = a.getWindow().getDecorView().findFocus();
        // Only left and right move focus here; every other key gets direction 0 and moves nothing.
        int direction = code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : 0;
        // No search when a view consumed the down event, when nothing has focus, or when the key
        // is not an arrow.
        View next = taken || focused == null || direction == 0 ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    private static View item(Activity a, int list, int position) {
        idle(0);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // ends as a NullPointerException here.
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the system sends when a volume comes or goes; the receiver's manifest filter takes file: data. */
    private void mediaBroadcast(String action) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // An intent carrying a file: Uri does not match a filter with no data scheme. Without
            // the added scheme, the USB receiver would get none of these broadcasts.
            if (w.broadcastReceiver instanceof USBReceiver && !w.intentFilter.hasDataScheme("file")) {
                w.intentFilter.addDataScheme("file"); // Robolectric registers manifest receivers by action only
            }
        }
        app.sendBroadcast(new Intent(action, Uri.fromFile(UsbStick.DEFAULT)));
        idle(0);
    }

    @Test
    public void countdownOpensTheTabScreen() {
        CountDownADActivity splash = open(CountDownADActivity.class, new Intent(app, CountDownADActivity.class));
        // The count starts at 3 and drops by one each second.
        assertEquals("3", text(splash, R.id.tv_count_down));
        idle(1000); // one tick a second
        idle(1000);
        assertEquals("1", text(splash, R.id.tv_count_down));
        // After two ticks, nothing has been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertTrue(splash.isFinishing());
        // Opens the tab screen from the intent the splash sent and checks that the device list is
        // shown.
        assertTrue(open(MainActivity.class, started(MainActivity.class)).findViewById(R.id.device_list).isShown());
    }

    @Test
    public void dpadMovesIntoEachPageAndBackAndThePageSurvivesRecreate() {
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        // Two sticks give two tiles, so right can move from the first tile to the second.
        UsbStick.plugIn(tmp.getRoot(), "Second drive");
        MainActivity tabs = tabs();
        View file = tabs.findViewById(R.id.tv_tab_file), net = tabs.findViewById(R.id.tv_tab_net), set = tabs.findViewById(R.id.tv_tab_setting);
        file.requestFocus();
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(item(tabs, R.id.device_list, 0).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(item(tabs, R.id.device_list, 1).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_LEFT); // back tile by tile, then to the tab
        assertTrue(item(tabs, R.id.device_list, 0).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(file.hasFocus());

        net.requestFocus();
        idle(0);
        assertTrue(tabs.findViewById(R.id.et_url).isShown());
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tabs.findViewById(R.id.et_url).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(net.hasFocus());

        set.requestFocus();
        idle(0);
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tabs.findViewById(R.id.tvYjt).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(set.hasFocus());

        // The tab screen's controller is replaced by its recreated one, so tearDown ends the live
        // instance. After recreate, the settings page must still show and the net page must not.
        ActivityController<?> c = opened.remove(0);
        opened.add(c.recreate());
        idle(0);
        Activity again = c.get();
        assertTrue(again.findViewById(R.id.tvYjt).isShown());
        assertFalse(again.findViewById(R.id.et_url).isShown());
    }

    /** Plugs a stick in, opens the tab screen and clicks the stick's tile: its video list opens. */
    private UDetailActivity openStick(File dir) {
        UsbStick.plugIn(dir, "USB drive");
        // Clicks the first tile on a new tab screen, so this stick must be the only one plugged in
        // or sort first.
        item(tabs(), R.id.device_list, 0).performClick();
        Intent detail = started(UDetailActivity.class);
        assertEquals(dir.getPath(), detail.getStringExtra("path"));
        UDetailActivity videos = open(UDetailActivity.class, detail);
        // Runs 500 ms of main-looper tasks before the list is read.
        idle(500);
        return videos;
    }

    @Test
    public void usbTilesFollowMountBroadcastsAndOpenTheVolume() {
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        MainActivity tabs = tabs();
        RecyclerView tiles = tabs.findViewById(R.id.device_list);
        // The first tile shows the description given to plugIn.
        assertEquals("USB drive", ((TextView) item(tabs, R.id.device_list, 0).findViewById(R.id.tv_device_name)).getText().toString());

        UsbStick.pullOutAll();
        mediaBroadcast(Intent.ACTION_MEDIA_UNMOUNTED);
        assertEquals(0, tiles.getAdapter().getItemCount());
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(1, tiles.getAdapter().getItemCount());
        // After a mount broadcast, the tile is expected to read "usb" rather than the description.
        assertEquals("usb", ((TextView) item(tabs, R.id.device_list, 0).findViewById(R.id.tv_device_name)).getText().toString());
        item(tabs, R.id.device_list, 0).performClick();
        assertEquals(UsbStick.DEFAULT.getPath(), started(UDetailActivity.class).getStringExtra("path"));
    }

    @Test
    public void videoListShowsTheMp4FilesAndPlaysOne() {
        UDetailActivity videos = openStick(UsbStick.DEFAULT);
        assertEquals(View.GONE, videos.findViewById(R.id.tv_nofile).getVisibility());
        // The default stick is expected to hold exactly two .mp4 files.
        assertEquals(2, ((RecyclerView) videos.findViewById(R.id.vg_file_list)).getAdapter().getItemCount());
        View second = item(videos, R.id.vg_file_list, 1);
        String path = ((TextView) second.findViewById(R.id.tv_file_name)).getText().toString();
        // The shown name is a full path to an .mp4 directly inside the stick's folder.
        assertTrue(path, path.endsWith(".mp4") && new File(path).getParentFile().equals(UsbStick.DEFAULT));
        second.performClick();
        // Clicking a file starts the player with that path as its url extra.
        assertEquals(path, started(PlayerActivity.class).getStringExtra("url"));
    }

    @Test
    public void aVolumeWithoutVideosShowsNoFile() throws Exception {
        // A volume holding only a non-video file must show the empty message and no items.
        new File(tmp.getRoot(), "notes.txt").createNewFile();
        UDetailActivity videos = openStick(tmp.getRoot());
        assertEquals(View.VISIBLE, videos.findViewById(R.id.tv_nofile).getVisibility());
        assertEquals(0, ((RecyclerView) videos.findViewById(R.id.vg_file_list)).getAdapter().getItemCount());
    }

    @Test
    public void netPagePlaysTheTypedUrl() {
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_net).requestFocus();
        idle(0);
        ((EditText) tabs.findViewById(R.id.et_url)).setText("http://update.example/files/ad.mp4");
        // The confirm button starts the player with the typed text as its url extra.
        tabs.findViewById(R.id.tv_sure).performClick();
        assertEquals("http://update.example/files/ad.mp4", started(PlayerActivity.class).getStringExtra("url"));
    }

    @Test
    public void settingsShowTheBoxAndOpenTheirPages() throws Exception {
        // The pattern has two spaces between date and time, matching what the settings page shows.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        String shownAt = minute.format(new Date());
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_setting).requestFocus();
        idle(0);
        assertEquals("设备型号：" + Build.MODEL, text(tabs, R.id.tvEquipmentType));
        // The IP is filled in later, so it is awaited rather than read at once.
        await(() -> text(tabs, R.id.tvEquipmentIP).equals("设备IP：" + IpUtil.GetNetIp()));
        assertEquals("Mac地址：" + IpUtil.getIptvMacString(app), text(tabs, R.id.tvMac));
        // Either the minute before the screen opened or the minute now is accepted, so a minute
        // boundary during the test does not fail it.
        assertTrue(text(tabs, R.id.tvTime).equals(shownAt) || text(tabs, R.id.tvTime).equals(minute.format(new Date())));
        assertEquals("V1.0", text(tabs, R.id.tvPlayerVersion1));
        // The player version is split across two text views and is compared as their
        // concatenation.
        assertEquals(OTVPlayer.getVersion(), text(tabs, R.id.tvDataState) + text(tabs, R.id.tvDataIP));
        assertEquals("客户端编号：" + Tracker.getInstance("920024", app, null).getCookieID(), text(tabs, R.id.tvClientCode));

        tabs.findViewById(R.id.tv_yhxy).performClick();
        // Each settings link starts DialogWebViewActivity with an asset page as its url extra.
        assertEquals("file:///android_asset/yhxy.html", started(DialogWebViewActivity.class).getStringExtra("url"));
        idle(0);
        tabs.findViewById(R.id.tv_yszc).performClick();
        assertEquals("file:///android_asset/yszc.html", started(DialogWebViewActivity.class).getStringExtra("url"));
        idle(0);
        tabs.findViewById(R.id.tvYjt).performClick();
        started(GuideActivity.class);
    }

    private MainActivity sendLog(String ak, String sk) throws Exception {
        UploadKeeper.setAKSK(ak, sk);
        File dumped = new File(FileUtils.getLogDir(app) + "logcat-otvplayer.log");
        // The log file must already exist before anything is appended to it.
        assertTrue(dumped.exists()); // the app's logcat dumper made it
        try (FileWriter log = new FileWriter(dumped, true)) {
            log.write("  player started\n");
        }
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_setting).requestFocus();
        idle(0);
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Focus is set directly on the send-log button rather than by pressing a key.
        tabs.findViewById(R.id.tvSendLog).requestFocus(); // up from tvYjt
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Setting the static lastClickTime to 0 keeps ClickUtils' repeat-click guard from
        // swallowing the ENTER below.
        last.setLong(null, 0); // the user has not clicked in the last second
        key(tabs, KeyEvent.KEYCODE_ENTER);
        // The progress bar shows as soon as the upload begins and is hidden again once the result
        // panel is visible.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.progressBar).getVisibility());
        await(() -> tabs.findViewById(R.id.llUpdateLogResult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabs.findViewById(R.id.progressBar).getVisibility());
        return tabs;
    }

    @Test
    public void sendLogUploadsTheLogAndShowsSuccess() throws Exception {
        MainActivity tabs = sendLog("LTAIstandin", "standin-secret");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rlSuccess).getVisibility());
        // The body carries the appended line with its newline escaped as backslash-n.
        assertTrue(StubServer.received("/logstores/wnlog/shards/lb").stream().anyMatch(r -> r.body.contains("player started\\n")));
        // The submitted code must be 36 characters of lowercase hex digits and dashes after the
        // label.
        assertTrue(text(tabs, R.id.tvSubmitCode).matches("错误编号为：[0-9a-f-]{36}"));
    }

    @Test
    public void sendLogWithWrongKeysShowsFailure() throws Exception {
        // With the wrong secret, the failure panel shows and the success panel stays hidden.
        MainActivity tabs = sendLog("LTAIstandin", "wrong");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rlFailed).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.rlSuccess).getVisibility());
    }

    @Test
    public void crashOnAWorkerThreadUploadsItsTraceAndTheLog() throws Exception {
        UploadKeeper.setAKSK("LTAIstandin", "standin-secret");
        try (FileWriter log = new FileWriter(FileUtils.getLogDir(app) + "logcat-klds.log")) {
            log.write("before the crash\n");
        }
        tabs();
        // MyCrashHandler hands over to the handler it found, on a device the runtime's, which ends the process
        CountDownLatch ended = new CountDownLatch(1);
        // The current default handler is expected to be the app's MyCrashHandler, installed by the
        // time tabs() returns. Its defaultHandler field is replaced with a latch, so the crash
        // counts down instead of reaching the runtime.
        Field next = MyCrashHandler.class.getDeclaredField("defaultHandler");
        next.setAccessible(true);
        next.set(Thread.getDefaultUncaughtExceptionHandler(), (Thread.UncaughtExceptionHandler) (t, e) -> ended.countDown());
        new Thread(() -> {
            throw new IllegalStateException("worker broke");
        }).start();
        // Waits up to 10 s for the crash handler to finish and hand over.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        List<StubServer.Received> posts = StubServer.received("/logstores/wnlog/shards/lb");
        // Exactly one upload, containing the start marker, the exception and the earlier log text.
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).body, posts.get(0).body.contains("exception log start") && posts.get(0).body.contains("IllegalStateException: worker broke")
                && posts.get(0).body.contains("before the crash"));
    }

    private MainActivity holdMute() throws Exception {
        MainActivity tabs = tabs();
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        // Mute is held for 7.1 s of real time between down and up.
        Thread.sleep(7100);
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
        // Holding mute must lead to an update check; its sn parameter is then checked.
        await(() -> !StubServer.received("apkUpdate").isEmpty());
        assertEquals("R103190300000", StubServer.received("apkUpdate").get(0).query.get("sn"));
        return tabs;
    }

    @Test
    public void holdingMuteDownloadsTheUpdateThenOpensTheInstaller() throws Exception {
        holdMute();
        // peekNextStartedActivity does not consume the intent, so the next line can still take it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-URI grant is what lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.dralador.virtuallauncher.fileprovider/root/playerOkHttp/launcher.apk", install.getDataString());
        byte[] served = Files.readAllBytes(new File("stubs/host/files/launcher.apk").toPath());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // The bytes read through the content URI must equal the file the stub serves.
            assertArrayEquals(served, Okio.buffer(Okio.source(in)).readByteArray());
        }
        Thread.sleep(300); // chmod runs as its own process; no other app may write the package or its folder
        File apk = new File(App.getInstance().basePath + "/playerOkHttp/launcher.apk");
        for (File f : new File[]{apk, apk.getParentFile()}) {
            // Neither the package nor its folder may be writable by other users.
            assertFalse(f.getPath(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void noUpdateOfferedDownloadsNothing() throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(null)).getAsJsonObject("apkUpdate").getAsJsonObject("answers").remove("R103190300000");
        holdMute();
        // The waits give a download a chance to start; no launcher.apk request and no installer
        // start may follow.
        Thread.sleep(300);
        idle(1000);
        assertTrue(StubServer.received("launcher.apk").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
