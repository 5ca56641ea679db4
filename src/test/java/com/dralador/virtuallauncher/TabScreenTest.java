package com.dralador.virtuallauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralador.player.OTVPlayer;
import com.google.gson.JsonObject;
import com.dralador.stubs.StubServer;
import com.dralador.stubs.UsbStick;
import com.dralador.tracker.Tracker;
import com.dralador.virtuallauncher.ui.activity.UDetailActivity;
import com.dralador.virtuallauncher.ui.activity.player.PlayerActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.GuideActivity;
import com.dralador.virtuallauncher.util.ClickUtils;
import com.dralador.virtuallauncher.util.FileUtils;
import com.dralador.virtuallauncher.util.UploadKeeper;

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

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-7, 11-13 and 21: countdown, tab screen, USB files, URL, settings, log and crash upload, self-update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi") // a 1080p TV screen
public class TabScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV box has a remote, no touch screen
    }

    @After
    public void tearDown() {
        UsbStick.pullOutAll();
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle(100);
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle(0);
        return c.get();
    }

    private MainActivity tabs() {
        return open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    private static View item(Activity a, int list, int position) {
        RecyclerView view = a.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void countdownOpensTheTabScreen() {
        CountDownADActivity splash = open(CountDownADActivity.class, new Intent(app, CountDownADActivity.class));
        assertEquals("3", text(splash, R.id.tv_count_down));
        idle(2000);
        assertEquals("1", text(splash, R.id.tv_count_down));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertTrue(splash.isFinishing());
        open(MainActivity.class, started(MainActivity.class));
    }

    @Test
    public void dpadMovesIntoEachPageAndBackAndThePageSurvivesRecreate() {
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        MainActivity tabs = tabs();
        View file = tabs.findViewById(R.id.tv_tab_file), net = tabs.findViewById(R.id.tv_tab_net), set = tabs.findViewById(R.id.tv_tab_setting);
        file.requestFocus();
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tabs.findViewById(R.id.device_list).hasFocus());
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
        System.out.println("DBG before " + tabs.getCurrentFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_RIGHT);
        View y = tabs.findViewById(R.id.tvYjt);
        System.out.println("DBG after " + y.getWidth() + "x" + y.getHeight() + " shown=" + y.isShown() + " f=" + y.isFocusable() + " rf=" + y.requestFocus() + " tm=" + y.isInTouchMode() + " " + y.getTop() + " " + ((View) y.getParent()).getHeight());
        assertTrue(tabs.findViewById(R.id.tvYjt).hasFocus());
        key(tabs, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(set.hasFocus());

        ActivityController<?> c = opened.remove(0);
        { android.os.Bundle b2 = new android.os.Bundle(); c.saveInstanceState(b2);
          ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).create(b2).start();
          View ms = m.get().findViewById(R.id.tv_tab_setting);
          System.out.println("DBG res " + app.getResources().getBoolean(17891629));
          System.out.println("DBG m1 " + ms.hasFocus() + ms.isFocusable() + ms.isInTouchMode() + " " + m.get().findViewById(R.id.tv_tab_file).hasFocus());
          ms.requestFocus();
          System.out.println("DBG m2 " + ms.hasFocus() + " " + m.get().findViewById(R.id.tv_tab_file).hasFocus());
          m.get().findViewById(R.id.tv_tab_net).requestFocus();
          m.restoreInstanceState(b2);
          System.out.println("DBG m3 " + ms.hasFocus() + " " + m.get().findViewById(R.id.tv_tab_file).hasFocus());
        }
        android.os.Bundle bb = new android.os.Bundle(); c.saveInstanceState(bb);
        android.os.Bundle w = bb.getBundle("android:viewHierarchyState");
        System.out.println("DBG saved " + w.keySet() + " " + w.getInt("android:focusedViewId") + " " + R.id.tv_tab_setting + " tm=" + set.isInTouchMode() + " " + org.robolectric.shadows.ShadowWindowManagerGlobal.getInTouchMode());
        opened.add(c.recreate());
        idle(0);
        Activity again = c.get();
        System.out.println("DBG again " + (again != tabs) + " file=" + again.findViewById(R.id.device_list).isShown() + " net=" + again.findViewById(R.id.et_url).isShown() + " set=" + again.findViewById(R.id.tvYjt).isShown() + " focus " + again.findViewById(R.id.tv_tab_setting).hasFocus() + again.findViewById(R.id.tv_tab_file).hasFocus());
        assertTrue(again.findViewById(R.id.tvYjt).isShown());
        assertFalse(again.findViewById(R.id.et_url).isShown());
    }

    @Test
    public void usbVolumesFollowMountBroadcastsAndOpenTheirVideos() throws Exception {
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        MainActivity tabs = tabs();
        RecyclerView tiles = tabs.findViewById(R.id.device_list);
        assertEquals("USB drive", ((TextView) item(tabs, R.id.device_list, 0).findViewById(R.id.tv_device_name)).getText().toString());

        UsbStick.pullOutAll();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(UsbStick.DEFAULT)));
        idle(0);
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) System.out.println("DBG rcv " + w.broadcastReceiver + " " + w.intentFilter.countDataSchemes() + " " + w.intentFilter.getAction(0));
        assertEquals(0, tiles.getAdapter().getItemCount());
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(UsbStick.DEFAULT)));
        idle(0);
        assertEquals(1, tiles.getAdapter().getItemCount());

        item(tabs, R.id.device_list, 0).performClick();
        Intent detail = started(UDetailActivity.class);
        assertEquals(UsbStick.DEFAULT.getPath(), detail.getStringExtra("path"));

        UDetailActivity videos = open(UDetailActivity.class, detail);
        idle(500);
        assertEquals(View.GONE, videos.findViewById(R.id.tv_nofile).getVisibility());
        RecyclerView list = videos.findViewById(R.id.vg_file_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = item(videos, R.id.vg_file_list, 0);
        String path = ((TextView) first.findViewById(R.id.tv_file_name)).getText().toString();
        assertTrue(path, path.endsWith(".mp4") && new File(path).isFile());
        first.performClick();
        assertEquals(path, started(PlayerActivity.class).getStringExtra("url"));
    }

    @Test
    public void aVolumeWithoutVideosShowsNoFile() throws Exception {
        new File(tmp.getRoot(), "notes.txt").createNewFile();
        UDetailActivity videos = open(UDetailActivity.class, new Intent(app, UDetailActivity.class).putExtra("path", tmp.getRoot().getPath()));
        idle(500);
        assertEquals(View.VISIBLE, videos.findViewById(R.id.tv_nofile).getVisibility());
        assertEquals(0, ((RecyclerView) videos.findViewById(R.id.vg_file_list)).getAdapter().getItemCount());
    }

    @Test
    public void netPagePlaysTheTypedUrl() {
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_net).requestFocus();
        idle(0);
        ((EditText) tabs.findViewById(R.id.et_url)).setText("http://update.example/files/ad.mp4");
        tabs.findViewById(R.id.tv_sure).performClick();
        assertEquals("http://update.example/files/ad.mp4", started(PlayerActivity.class).getStringExtra("url"));
    }

    @Test
    public void settingsShowTheBoxAndOpenTheirPages() throws Exception {
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_setting).requestFocus();
        idle(0);
        assertEquals("设备型号：" + Build.MODEL, text(tabs, R.id.tvEquipmentType));
        await(() -> text(tabs, R.id.tvEquipmentIP).startsWith("设备IP："));
        assertTrue(text(tabs, R.id.tvMac).startsWith("Mac地址："));
        assertTrue(text(tabs, R.id.tvTime).matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d"));
        assertEquals("V" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(tabs, R.id.tvPlayerVersion1));
        assertEquals(OTVPlayer.getVersion(), text(tabs, R.id.tvDataState) + text(tabs, R.id.tvDataIP));
        assertEquals("客户端编号：" + Tracker.getInstance("920024", app, null).getCookieID(), text(tabs, R.id.tvClientCode));

        tabs.findViewById(R.id.tv_yhxy).performClick();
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
        try (FileWriter log = new FileWriter(FileUtils.getLogDir(app) + "logcat-otvplayer.log")) {
            log.write("  player started\n");
        }
        MainActivity tabs = tabs();
        tabs.findViewById(R.id.tv_tab_setting).requestFocus();
        idle(0);
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0); // the user has not clicked in the last second
        tabs.findViewById(R.id.tvSendLog).performClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.progressBar).getVisibility());
        await(() -> tabs.findViewById(R.id.llUpdateLogResult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabs.findViewById(R.id.progressBar).getVisibility());
        return tabs;
    }

    @Test
    public void sendLogUploadsTheLogAndShowsSuccess() throws Exception {
        MainActivity tabs = sendLog("LTAIstandin", "standin-secret");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rlSuccess).getVisibility());
        StubServer.Received post = StubServer.received("/logstores/wnlog/shards/lb").get(0);
        assertTrue(post.body, post.body.contains("player started\\n"));
        assertTrue(text(tabs, R.id.tvSubmitCode).matches("错误编号为：[0-9a-f-]{36}"));
    }

    @Test
    public void sendLogWithWrongKeysShowsFailure() throws Exception {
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
        new Thread(() -> {
            throw new IllegalStateException("worker broke");
        }).start();
        await(() -> !StubServer.received("/logstores/wnlog/shards/lb").isEmpty());
        String body = StubServer.received("/logstores/wnlog/shards/lb").get(0).body;
        assertTrue(body, body.contains("exception log start") && body.contains("IllegalStateException: worker broke")
                && body.contains("before the crash"));
    }

    private MainActivity holdMute() throws Exception {
        MainActivity tabs = tabs();
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        Thread.sleep(7100);
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
        await(() -> !StubServer.received("apkUpdate").isEmpty());
        assertEquals("R103190300000", StubServer.received("apkUpdate").get(0).query.get("sn"));
        return tabs;
    }

    @Test
    public void holdingMuteDownloadsTheUpdateThenOpensTheInstaller() throws Exception {
        holdMute();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dralador.virtuallauncher.fileprovider/root/playerOkHttp/launcher.apk", install.getDataString());
        byte[] served = Files.readAllBytes(new File("stubs/host/files/launcher.apk").toPath());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, Okio.buffer(Okio.source(in)).readByteArray());
        }
    }

    @Test
    public void noUpdateOfferedDownloadsNothing() throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(null)).getAsJsonObject("apkUpdate").getAsJsonObject("answers").remove("R103190300000");
        holdMute();
        Thread.sleep(300);
        idle(1000);
        assertTrue(StubServer.received("launcher.apk").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
