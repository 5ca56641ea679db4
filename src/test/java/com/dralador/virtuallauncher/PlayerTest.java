/*
 * Robolectric tests that drive PlayerActivity, OTVVideoView and the tracker classes against
 * ShadowMediaPlayer and the local StubServer. Each test registers media info for a data source,
 * then either opens the player screen or builds tracker objects directly. It moves the paused main
 * looper forward with idle and checks media states, view visibility, toasts, or the query
 * parameters of beacons the stub server received. setUp starts the stub, clears the tracker's
 * static caches so each test acts like a new process, and captures every new media shadow into
 * media. Tests that wait on background sends or lookups also poll with Thread.sleep.
 */
package com.dralador.virtuallauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dralador.stubs.StubServer;
import com.dralador.stubs.UsbStick;
import com.dralador.tracker.OTVMediaPlayer3;
import com.dralador.tracker.OTVVideoView;
import com.dralador.tracker.Tracker;
import com.dralador.tracker.core.AdvStatusInfo;
import com.dralador.tracker.VideoState;
import com.dralador.tracker.core.DataSender;
import com.dralador.tracker.core.GeneralStatisticsVideoResult;
import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.LiveMetaInfo;
import com.dralador.tracker.entity.MetaInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.play.Play;
import com.dralador.tracker.provider.NewInfoProvider;
import com.dralador.tracker.store.CookieStore;
import com.dralador.tracker.util.UniqueIDGenerator;
import com.dralador.virtuallauncher.ui.activity.player.PlayerActivity;
import com.dralador.virtuallauncher.util.MediaPlayerFactory3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 10: the player, the home key, and playback tracking. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * A local video on the stick's default folder, used by tests that need a playable file rather
     * than a network address.
     */
    private static final String FILE = new File(UsbStick.DEFAULT, "holiday.mp4").getPath();
    /**
     * A remote address; the tracker tests read the beacons sent for it back from StubServer.
     */
    private static final String URL = "http://update.example/files/ad.mp4";
    private Application app;
    /** The media framework under the player, as Robolectric stands it in. */
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        newProcess();
        // The listener fires for each MediaPlayer created afterwards, so media always holds the
        // shadow of the latest player; a test that makes several players sees only the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    @After
    public void tearDown() {
        // Hands back whatever player the factory gave out during the test, so the next test starts
        // from its own.
        MediaPlayerFactory3.release();
    }

    /** Each test is a fresh app start: the tracker's per-process caches are empty, stored data stays. */
    private static void newProcess() throws ReflectiveOperationException {
        // Both fields are static maps, which is why f.get(null) works. Clearing them drops the
        // in-memory instances while leaving stored data alone, which lets cookieIdIsKeptAcrossRuns
        // compare ids across two simulated runs.
        for (Field f : new Field[]{Tracker.class.getDeclaredField("trackers"), CookieStore.class.getDeclaredField("instances")}) {
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
    }

    /** Opens the player as the video list and the Net tab do; the media lasts 10 min. */
    private PlayerActivity open(String url, int prepareMs) {
        // MediaInfo takes the duration (600 000 ms, 10 min) and the prepare delay. A negative
        // delay such as -1 means Robolectric never completes preparation by itself, which the
        // loading and error tests rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600_000, prepareMs));
        // setup() runs create, start and resume, so the player has already asked the media
        // framework to prepare when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("url", url)).setup().get();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs every task due within that span, including the
        // shadow's delayed prepare completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void press(PlayerActivity player, int keyCode, int repeats) {
        // The loop runs repeats + 1 times, sending ACTION_DOWN events as a held key: the first has
        // repeat count 0, the rest count up. For example, repeats 3 sends four downs. No ACTION_UP
        // is sent.
        for (int r = 0; r <= repeats; r++) {
            player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, r));
        }
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void filePlaysPausesSeeksAndBackCloses() {
        PlayerActivity player = open(FILE, 500);
        // Prepare takes 500 ms and the looper has not moved yet, so the spinner is still up.
        assertTrue(player.findViewById(R.id.progress_loading).isShown());
        // Twenty seconds covers the 500 ms prepare and the start that follows it.
        idle(20);
        assertEquals(State.STARTED, media.getState());
        assertFalse(player.findViewById(R.id.progress_loading).isShown());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(player.findViewById(R.id.progress_loading).isShown());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(player.findViewById(R.id.progress_loading).isShown());
        // A buffering start followed by rendering start, with no buffering end, must still hide
        // the spinner.
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(player.findViewById(R.id.progress_loading).isShown());

        // ENTER pauses and DPAD_CENTER resumes, so both keys toggle playback.
        press(player, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals(State.PAUSED, media.getState());
        assertTrue(player.findViewById(R.id.pause_image).isShown());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertEquals(State.STARTED, media.getState());
        assertFalse(player.findViewById(R.id.pause_image).isShown());

        int from = media.getCurrentPositionRaw();
        // The expected times fit 15 s per repeat: three repeats move the shown time by +45 000 ms.
        // Two left repeats below take 30 000 ms back, giving +15 000 ms.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        assertTrue(player.findViewById(R.id.seek_view).isShown());
        // Only the on-screen time has changed so far; the media position is checked after the seek
        // delay.
        assertEquals(formatted(from + 45_000), text(player, R.id.current_position_time));
        idle(1);
        // The seek reaches the media only after one second with no further key.
        assertEquals(from + 45_000, media.getCurrentPositionRaw());
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, 2);
        assertEquals(formatted(from + 15_000), text(player, R.id.current_position_time));

        // Back finishes the screen and releases the player, which puts the shadow in END.
        press(player, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(player.isFinishing());
        assertEquals(State.END, media.getState());
    }

    @Test
    public void homeKeyClosesThePlayer() {
        PlayerActivity player = open(FILE, 500);
        idle(2);
        // A close-system-dialogs broadcast with any other reason, here "recentapps", must leave
        // the player open; only "homekey" closes it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle(1);
        assertFalse(player.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(1);
        assertTrue(player.isFinishing());
        assertEquals(State.END, media.getState());
    }

    @Test
    public void playbackIsReportedToTheTracker() throws Exception {
        PlayerActivity player = open(URL, 500);
        // Beacons are matched by this cookie id, read from the same tracker instance the player
        // reports through.
        String cookie = Tracker.getInstance("920024", app, null).getCookieID();
        Map<String, String> loading = beacons(cookie, 1).get(0);
        // The first beacon goes out while the media is still loading, so ff is 1.
        assertEquals("1", loading.get("ff"));
        idle(20);
        // Polls up to 100 × 50 ms, about 5 s, for the area id that a background lookup fills in.
        // The final beacon's a and isp values depend on it.
        for (int i = 0; i < 100 && NewInfoProvider.getInfo().areaId == null; i++) {
            Thread.sleep(50);
        }
        assertFalse(StubServer.received("ipstore/getRichInfo").isEmpty());
        press(player, KeyEvent.KEYCODE_BACK, 0);
        // Back ends the play; the second beacon for this user is the closing report.
        Map<String, String> last = beacons(cookie, 2).get(1);
        assertEquals("920024", last.get("appid"));
        // Both beacons carry the same pid, so they belong to one play.
        assertEquals(loading.get("pid"), last.get("pid"));
        assertEquals("0", last.get("ff"));
        // dr is the 600 000 ms duration in whole seconds.
        assertEquals("600", last.get("dr"));
        assertEquals(URL, last.get("vurl"));
        assertEquals("440300", last.get("a"));
        assertEquals("100", last.get("isp"));
    }

    /** The t.gif beacons of the given user, once n have come (waits up to 5 s). */
    private static List<Map<String, String>> beacons(String uid, int n) throws InterruptedException {
        List<Map<String, String>> list = new ArrayList<>();
        // Polls up to 100 × 50 ms. Each round rebuilds the list from everything received, keeping
        // arrival order. If fewer than n arrive in time, the short list is returned and the
        // caller's get throws IndexOutOfBoundsException.
        for (int i = 0; i < 100 && list.size() < n; i++) {
            Thread.sleep(50);
            list.clear();
            for (StubServer.Received r : StubServer.received("/t.gif")) {
                if (uid.equals(r.query.get("uid"))) {
                    list.add(r.query);
                }
            }
        }
        return list;
    }

    @Test
    public void aUrlThatFailsShowsTheErrorToast() {
        // Preparation never completes, so the error injected below is the only outcome.
        PlayerActivity player = open("http://update.example/files/missing.mp4", -1);
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Compared against the exact literal that the error toast must show.
        assertEquals("\u64ad\u653e\u9519\u8bef", ShadowToast.getTextOfLatestToast());
        assertFalse(player.findViewById(R.id.progress_loading).isShown());
    }

    @Test
    public void backWhileLoadingCloses() {
        PlayerActivity player = open(URL, -1);
        // Five seconds pass with preparation still pending, so the spinner stays visible.
        idle(5);
        assertTrue(player.findViewById(R.id.progress_loading).isShown());
        press(player, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(player.isFinishing());
        assertEquals(State.END, media.getState());
    }

    @Test
    public void afterBackAHeldLeftOrAPendingSeekDoesNothing() {
        PlayerActivity player = open(FILE, 500);
        idle(2);
        // Two right downs start a seek that is still waiting when back is pressed.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT, 1); // the seek runs 1 s after the last repeat
        press(player, KeyEvent.KEYCODE_BACK, 0);
        // Left keys after back must be ignored. idle(1) then lets the pending seek's time pass;
        // the test only requires that the screen is finishing and that nothing throws.
        press(player, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        idle(1);
        assertTrue(player.isFinishing());
    }

    /** A player as the player screen gets it, for a local file. */
    private OTVMediaPlayer3 player() {
        // Builds tracker info of type "vopl" around a video info for FILE, then takes the player
        // from the factory as the player screen does.
        return MediaPlayerFactory3.getPlayer(app, MediaPlayerFactory3.createTrackerInfo(app,
                MediaPlayerFactory3.createVideoInfo("1", "n", "n", FILE, "vopl", 1, 0, 10, 0, 0, "", "0", "1.0", "0"), "vopl"));
    }

    @Test
    public void aPlayerPreparedSynchronouslyStarts() throws Exception {
        // A prepare delay of 0 lets the synchronous prepare() reach PREPARED at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(600_000, 0));
        OTVMediaPlayer3 player = player();
        player.setDataSource(FILE, 0);
        player.prepare();
        assertEquals(State.PREPARED, media.getState());
        player.start();
        assertEquals(State.STARTED, media.getState());
    }

    @Test
    public void aPartOfAFileIsPrepared() throws Exception {
        try (FileInputStream in = new FileInputStream(FILE)) {
            // The shadow looks up media info by data source, so it is registered under the same
            // descriptor, offset and length that setDataSource receives. The stream stays open in
            // the try block while prepare runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(in.getFD(), 0, 100), new MediaInfo(600_000, 0));
            OTVMediaPlayer3 player = player();
            player.setDataSource(in.getFD(), 0, 100);
            player.prepare();
            assertEquals(State.PREPARED, media.getState());
        }
    }

    /** A video view whose play records the states and the meta it is given. */
    private OTVVideoView videoView(List<Object> reported) throws ReflectiveOperationException {
        OTVVideoView view = new OTVVideoView(app);
        view.setPlayType(OTVVideoView.VOD_TYPE);
        // Replaces the view's private play field with a Play that records each state string and
        // each prepared meta into reported. Its reportError returns false.
        Field play = OTVVideoView.class.getDeclaredField("play");
        play.setAccessible(true);
        play.set(view, new Play("1", null, "920024", null, null, app) {
            @Override public void setState(String state) { reported.add(state); }
            @Override public void endPreparing(Boolean success, MetaInfo meta) { reported.add(meta); }
            @Override public Boolean reportError(String errorName) { return false; }
        });
        return view;
    }

    @Test
    public void aVideoViewErrorTheClientHandlesStaysHandled() throws Exception {
        OTVVideoView view = videoView(new ArrayList<>());
        // The client listener returns true; the view's own listener, reached through its shadow,
        // must pass that true back.
        view.setOnErrorListener((mp, what, extra) -> true);
        assertTrue(shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    }

    @Test
    public void aVideoViewCancelsItsCheckTimerOnRestartStopAndLeaving() throws Exception {
        // A CopyOnWriteArrayList, because the view's timer thread adds to it while the test thread
        // runs.
        OTVVideoView view = videoView(new CopyOnWriteArrayList<>());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(view);
        Field timer = OTVVideoView.class.getDeclaredField("timer");
        timer.setAccessible(true);
        List<Timer> timers = new ArrayList<>();
        // Three starts store three timers in the field. The first is replaced by the second start,
        // the second is ended by stopPlayback, and the third by destroying the screen.
        for (int i = 0; i < 3; i++) {
            view.start();
            timers.add((Timer) timer.get(view));
            if (i == 1) {
                view.stopPlayback();
            }
        }
        screen.destroy();
        for (Timer t : timers) {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so this proves each one was cancelled.
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
                @Override public void run() { }
            }, 0));
        }
    }

    @Test
    public void aVideoViewReportsAStallAfterARecovery() throws Exception {
        List<Object> reported = new CopyOnWriteArrayList<>();
        OTVVideoView view = videoView(reported);
        Method check = OTVVideoView.class.getDeclaredMethod("checkPlaybackState");
        check.setAccessible(true);
        view.start();
        // The timer's first check runs at once and finds position 0 unmoved.
        for (int i = 0; i < 100 && !reported.contains(VideoState.BUFFERING); i++) {
            Thread.sleep(50);
        }
        // Moving from 0 to 5 000 and then to 8 000 is progress; the repeated 8 000 is unmoved. The
        // stall must therefore be reported again after the recovery.
        for (int position : new int[]{5_000, 8_000, 8_000}) {
            view.seekTo(position);
            check.invoke(view);
        }
        assertEquals(VideoState.BUFFERING, reported.get(reported.size() - 1));
        // Stops the timer thread so it does not outlive the test.
        view.stopPlayback();
    }

    @Test
    public void aVideoViewReportsEachVideosOwnDuration() throws Exception {
        List<Object> reported = new ArrayList<>();
        MediaPlayer.OnPreparedListener prepared = shadowOf(videoView(reported)).getOnPreparedListener();
        for (int ms : new int[]{600_000, 100_000}) {
            // A MediaPlayer whose only behaviour is the given duration: 600 000 ms first, then 100
            // 000 ms.
            prepared.onPrepared(new MediaPlayer() {
                @Override public int getDuration() { return ms; }
            });
        }
        // The second meta must say 100 s, from the second player's 100 000 ms, not keep the first
        // video's 600 s.
        assertEquals(100, ((VodMetaInfo) reported.get(1)).duration, 0);
    }

    /** ff: 0 opened, 2 failed, else 1 while loading, +4 past 5 s of loading, +8 past 30 s. */
    @Test
    public void qualityGradeFollowsOpeningAndLoadingTime() {
        NewInfoProvider.init(app);
        GeneralStatisticsVideoResult stats = new GeneralStatisticsVideoResult("lvpl");
        stats.videoInfo = MediaPlayerFactory3.createVideoInfo("1", "n", "n", URL, "vopl", 1, 0, 10, 0, 0, "", "0", "1.0", "0");
        // Each row is {loadStatus, loadOffset ms, expected ff}. Opened gives 0 and failed gives 2.
        // Loading for 4 000 ms gives 1, for 6 000 ms gives 1 + 4 = 5, and for 31 000 ms gives 1 +
        // 4 + 8 = 13.
        int[][] cases = {{0, 0, 0}, {1, 0, 2}, {-1, 4_000, 1}, {-1, 6_000, 5}, {-1, 31_000, 13}};
        for (int[] c : cases) {
            stats.loadStatus = c[0];
            stats.loadOffset = c[1];
            // Matching with both & delimiters keeps "ff=1" from matching inside "ff=13".
            assertTrue(new DataSender(null).buildStatisticsUrl(stats, false).contains("&ff=" + c[2] + "&"));
        }
    }

    /** A 20-minute video has 200 clips; runs of 3+ are written once plus their length in K-Z (base 16). */
    @Test
    public void clipStringIsCompressedBelowTheLimit() {
        NewInfoProvider.init(app);
        GeneralStatisticsVideoResult stats = new GeneralStatisticsVideoResult("vopl");
        stats.videoInfo = MediaPlayerFactory3.createVideoInfo("1", "n", "n", URL, "vopl", 1, 0, 10, 0, 0, "", "0", "1.0", "0");
        VodMetaInfo meta = new VodMetaInfo();
        // A 1 200 s video, which by the comment above splits into 200 clips.
        meta.duration = 20 * 60;
        stats.setMetaInfo(meta);
        stats.initClipViews();
        // The first 150 clips get 1, clips 150 and 151 get 2, and the remaining 48 stay unplayed,
        // so the string has long runs to compress.
        for (int i = 0; i < 152; i++) {
            stats.getClipAt(i).addPlayed(i < 150 ? 1 : 2);
        }
        DataSender sender = new DataSender(null);
        assertTrue(sender.buildStatisticsUrl(stats, false).contains("&cv=0%7E1TQ220NK&"));
        // The compressed string stays under the length limit, so the sender does not mark the
        // query as too long.
        assertFalse(sender.tooLong);
    }

    @Test
    public void cookieIdIsKeptAcrossRuns() throws Exception {
        String first = Tracker.getInstance("920024", app, null).getCookieID();
        // Only in-memory caches are cleared, so the second lookup must read the same id back from
        // storage.
        newProcess();
        assertEquals(first, Tracker.getInstance("920024", app, null).getCookieID());
    }

    /** Played clips are credited (vr: 1 of the 100 clips), and a 3.5 s stall is counted in full (sd). */
    @Test
    public void playedClipsAndStallsAreReported() throws Exception {
        PlayerActivity player = open(URL, 500);
        String cookie = Tracker.getInstance("920024", app, null).getCookieID();
        idle(20);
        // Thirty rounds advance both the looper and real time by 100 ms each, about 3 s of play.
        // With 100 clips of 6 s over 10 min, that is 1 clip and vr 0.01.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // The stall is timed in real time, so the test actually waits 3.5 s between buffering
        // start and end.
        Thread.sleep(3500);
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        press(player, KeyEvent.KEYCODE_BACK, 0);
        Map<String, String> last = beacons(cookie, 2).get(1);
        assertEquals("0.01", last.get("vr"));
        // sd is checked only as at least 3, the whole seconds of the 3.5 s wait.
        assertTrue(last.get("sd"), Integer.parseInt(last.get("sd")) >= 3);
    }

    /** The ad query encodes its title; a shift play with no clip played yet, also at 10:00 (grown clips), builds its query. */
    @Test
    public void adTitleIsEncodedAndAnUnplayedShiftIsReported() {
        NewInfoProvider.init(app);
        GeneralStatisticsVideoResult ad = new GeneralStatisticsVideoResult("adpl");
        ad.videoInfo = MediaPlayerFactory3.createVideoInfo("1", "n", "n", URL, "Tom & Jerry", 1, 0, 10, 0, 0, "", "0", "1.0", "0");
        // Form encoding turns each space into + and the & into %26.
        assertTrue(new DataSender(null).buildAdUrl(ad, false).contains("&cmd=Tom+%26+Jerry&"));
        GeneralStatisticsVideoResult shift = new GeneralStatisticsVideoResult("sfpl");
        shift.videoInfo = ad.videoInfo;
        // Clip views exist, but none has been played.
        shift.initClipViews();
        assertTrue(new DataSender(null).buildStatisticsUrl(shift, false).contains("&cv=30%7E&"));
        // Asking for the clip at 36 000 s grows the clip list, and the query must still build.
        shift.getClipAtTime(10 * 3600);
        assertTrue(new DataSender(null).buildStatisticsUrl(shift, false).contains("&cv=630%7E&"));
    }

    /** Play types and ad ids built at run time match by their text. */
    @Test
    public void runtimeStringsMatchPlayTypesAndAdIds() {
        // new String makes a separate instance of "lvpl", so a match by reference would fail where
        // a match by text succeeds.
        PlayLogic logic = new PlayLogic("p", null, "920024", MediaPlayerFactory3.createVideoInfo("1", "n", "n", URL, "live", 1, 0, 10, 0, 0, "", "0", "1.0", "0"), null, new String("lvpl"), app);
        logic.setMetaInfo(new LiveMetaInfo());
        logic.openSuccess();
        logic.changeState("playing");
        logic.changeState("stopped");
        AdvStatusInfo info = new AdvStatusInfo();
        info.advId = "ad1";
        logic.getStatistics().advStatusInfos.add(info);
        // The lookup by a new "ad1" instance must return the very object that was added.
        assertSame(info, logic.getStatistics().getAdvStatusInfo(new String("ad1")));
    }

    /** Ids are decoded from their last six base-36 characters, up to "zzzzzz". */
    @Test
    public void idTailsDecodeOverTheWholeRange() {
        // 36^6 − 1 = 2 176 782 335; the leading "123" is ignored.
        assertEquals(36L * 36 * 36 * 36 * 36 * 36 - 1, UniqueIDGenerator.decode("123zzzzzz"));
    }

    @Test
    public void cookieIdIsTheUsersOwnWhenAnAppKeyIsGiven() throws Exception {
        String first = Tracker.getInstance("920024", app, null).getCookieID();
        newProcess();
        // Giving an app key must still return the cookie id stored in the earlier run.
        assertEquals(first, Tracker.getInstance("920024", app, "appkey").getCookieID());
    }

    private static String formatted(int ms) {
        // Hours, minutes and seconds, each two digits; for example 75 000 ms gives "00:01:15".
        return String.format("%02d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60);
    }
}
