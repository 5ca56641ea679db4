/*
 * Plays one video full screen on a SurfaceView, driven by remote-control keys, and reports
 * playback through a tracking player. onCreate reads the url, ids and name from the launching
 * Intent and calls playVideo, which builds a VideoInfo, obtains or resets the shared
 * OTVMediaPlayer3 and starts asynchronous preparation. onPrepared then starts playback or holds it
 * paused. Key events go through switchPanel, which records a state code in mState and shows,
 * hides, pauses, resumes or seeks. Seeking builds a target in mTempPosition and applies it through
 * delayed Handler messages handled in handleMessage. The back key, a MessageEvent of type 1003 and
 * onDestroy each release the player and set it to null.
 */
package com.dralador.virtuallauncher.ui.activity.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dralador.player.OTVPlayer;
import com.dralador.tracker.OTVMediaPlayer3;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.receiver.HomeReceiver;
import com.dralador.virtuallauncher.util.ActivityStackManager;
import com.dralador.virtuallauncher.util.ApkUtil;
import com.dralador.virtuallauncher.util.BitmapUtil;
import com.dralador.virtuallauncher.util.LogUtil;
import com.dralador.virtuallauncher.util.MediaPlayerFactory3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the player listener interfaces itself, and Handler.Callback so that the delayed
 * messages 1001 to 1004 posted to mHandler arrive in handleMessage.
 */
public class PlayerActivity extends AppCompatActivity implements Handler.Callback, SurfaceHolder.Callback, OTVPlayer.OnCompletionListener, OTVPlayer.OnErrorListener, OTVPlayer.OnInfoListener, OTVPlayer.OnPreparedListener {
    @BindView(R.id.video_view)
    SurfaceView mMediaSurfaceView;
    @BindView(R.id.pause_image)
    ImageView mPauseImage;
    @BindView(R.id.seek_bar)
    SeekBar mSeekBar;
    @BindView(R.id.current_position_time)
    TextView mCurrentPositionTime;
    @BindView(R.id.duration_time)
    TextView mDurationTime;
    @BindView(R.id.seek_state)
    ImageView mSeekState;
    @BindView(R.id.progress_loading)
    ProgressBar mProgressBar;
    @BindView(R.id.seek_bar_panel)
    LinearLayout mSeekBarPanel;
    @BindView(R.id.seek_bottom_panel)
    LinearLayout mSeekBottomPanel;
    @BindView(R.id.seek_view)
    RelativeLayout mSeekView;
    @BindView(R.id.watch_record_container)
    RelativeLayout mWatchRecordContainer;
    @BindView(R.id.record_time)
    TextView mRecordTimeView;

    private Context mContext;
    private SurfaceHolder mHolder;

    /**
     * Single player shared by every method; it is null before the first playVideoSub and after any
     * release.
     */
    private OTVMediaPlayer3 mMediaPlayer;

    /**
     * Id returned by beginEvent("prepare") and handed back to endEvent on completion, on the back
     * key, on MessageEvent 1003 and in onDestroy.
     */
    private int mEventId = 0;

    private String mVideoUrl = "";
    private long exitTime = 0;
    /**
     * 是否播放结束
     */
    private boolean isCompletion = false;

    /**
     * State code last passed to switchPanel, starting at 1010; the enter key reads it to toggle
     * between 1011 and 1012.
     */
    private int mState = 1010;
    // 快进、快退时间
    private int mTempPosition = 0;
    /**
     * When true, the next playSeek takes its starting point from the real playback position;
     * handleMessage 1001 sets it back to true, so repeated presses in between add up.
     */
    private boolean isFirstSeek = true;
    private static final int STATE_DELAYED_TIME_1 = 1000;
    private static final int STATE_DELAYED_TIME_4 = 1000 * 4;
    /**
     * Step of 15000 ms added to or taken from mTempPosition on each repeated left or right key
     * event.
     */
    private static final int STATE_SEEK_MESC = 1000 * 15;
    private String videoId = "0000";
    private String videoName = "0000";
    private String channelId = "";
    /**
     * Set by playPause and cleared by playStart and playVideo; onPrepared reads it so a video
     * paused while loading stays paused, and the 1003 tick skips clock updates while it is set.
     */
    private boolean isPause = false;
    private boolean isFirst = true;
    private int isPayUser = 0;
    private String expireId = "";

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * activity, which is the main thread.
     */
    private Handler mHandler = new Handler(this);
    private String onErrorChannelId = "", onErrorUrl = "";
    private String sessionId = "0";

    private HomeReceiver homeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Binding has to come before any use of the @BindView fields, such as mMediaSurfaceView
        // just below.
        ButterKnife.bind(this);

        mContext = this;
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHolder = mMediaSurfaceView.getHolder();
        // With the callback registered, surfaceCreated can attach the display whenever the surface
        // is created.
        mHolder.addCallback(this);
        videoId = getIntent().getStringExtra("play_id");
        channelId = getIntent().getStringExtra("play_channelId");
        videoName = getIntent().getStringExtra("play_name");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        initView();
        //注册一个点播活动到activty堆栈
        ActivityStackManager.getInstance().pushOneActivity(this);

        //注册广播

        IntentFilter homeFilter = new IntentFilter();
        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS; onDestroy unregisters the receiver.
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeReceiver = new HomeReceiver();
        registerReceiver(homeReceiver, homeFilter);

        mVideoUrl = getIntent().getStringExtra("url");
        playVideo(mVideoUrl, videoId, videoName);
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Replaces the seek bar thumb with the progress_button drawable, scaled to the x73 and y73
        // dimension sizes in pixels.
        BitmapDrawable seekThumbDrawable = BitmapUtil.getSeekThumbDrawable(this, R.drawable.progress_button, getResources().getDimensionPixelOffset(R.dimen.x73), getResources().getDimensionPixelOffset(R.dimen.y73));
        mSeekBar.setThumb(seekThumbDrawable);
    }

    /**
     * 播放视频url（首次进入）
     *
     * @param url
     */
    private void playVideo(String url, String videoId, String videoName) {
        // playVideoSub parses mVideoUrl rather than its url argument, so a null url is turned into
        // an empty string here, because Uri.parse throws on null.
        mVideoUrl = (url != null) ? url : "";
        isPause = false;
        LogUtil.error("" + url);
        // The first playback always passes danmuState 0.
        playVideoSub(url, videoId, videoName, 0);
    }

    /**
     * 第一条点播播放方法
     *
     * @param url
     * @param videoId
     * @param videoName
     */
    private void playVideoSub(String url, String videoId, String videoName, int danmuState) {
        try {
            // Software decoding is reported as 2 and hardware decoding as 1; the remaining
            // constants go to the tracker unchanged.
            VideoInfo videoInfo = MediaPlayerFactory3.createVideoInfo(videoId, videoName, videoName, url != null ? url : "", "vopl",
                    OTVPlayer.isUseSoftware() ? 2 : 1, danmuState, 10, 0, 0, "YUN_DIAN_SHI", "0",
                    ApkUtil.getAPPVersionName(App.getInstance()), sessionId);

            // The first call creates the player through the factory with tracker info. Later calls
            // reuse it: they swap the tracker's video info and reset the player before the new
            // data source is set.
            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayerFactory3.getPlayer(getApplicationContext(), MediaPlayerFactory3.createTrackerInfo(getApplicationContext(), videoInfo, "vopl"));
            } else {
                mMediaPlayer.resetVideoTracker(this, "vopl", videoInfo);
                mMediaPlayer.reset();
            }

            // The prepare event stays open until endEvent is called with this id.
            mEventId = mMediaPlayer.beginEvent("prepare");
            mMediaPlayer.startSend();

            onErrorChannelId = videoId;
            onErrorUrl = (url != null) ? url : "";

            Uri locationUri = Uri.parse(mVideoUrl);
            mMediaPlayer.setDataSource(mContext, locationUri, 0);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnPreparedListener(this);
            // The surface view is hidden and shown again only when the uri type or the player type
            // differs from the previous playback.
            if (mMediaPlayer.curUriType != mMediaPlayer.lastUriType || mMediaPlayer.curPlayerType != mMediaPlayer.lastPlayerType) {
                Log.e("PlayerActivity", "playVideoSub======play1\u00a0refresh\u00a0view");
                mMediaSurfaceView.setVisibility(View.GONE);
                mMediaSurfaceView.setVisibility(View.VISIBLE);
            }
            mMediaPlayer.setDisplay(mMediaSurfaceView.getHolder());
            // Preparation is asynchronous and playback starts in onPrepared; until then the lines
            // below show the loading spinner and zeroed times.
            mMediaPlayer.prepareAsync();

            mSeekBar.setMax(0);
            mSeekBar.setProgress(0);
            mCurrentPositionTime.setText("00:00:00");
            mDurationTime.setText("00:00:00");
            mProgressBar.setVisibility(View.VISIBLE);
            mSeekView.setVisibility(View.GONE);
            isFirst = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Reattaches the player to the holder each time the surface is created. Before the first
        // playVideoSub the player is null, and playVideoSub then sets the display itself.
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * 刷新进度条
     */
    private void refreshSeekBar(int time) {
        // time is in milliseconds, the unit of getDuration, so progress and max share a scale; the
        // method is used both for the live position and for a pending seek target.
        if (mMediaPlayer != null) {
            mSeekBar.setProgress(time);
            mSeekBar.setMax(mMediaPlayer.getDuration());
            mCurrentPositionTime.setText(getPlayTime(time));
            mDurationTime.setText(getPlayTime(mMediaPlayer.getDuration()));
        }
    }

    /**
     * Formats milliseconds as HH:mm:ss in GMT so no local offset is added; 3725000 ms gives
     * 01:02:05. Hours wrap past 24, so 90000000 ms shows 01:00:00.
     */
    private String getPlayTime(int time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    @Override
    protected void onDestroy() {
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
        // Posts a MessageEvent of type 1 on the default EventBus as the player closes.
        EventBus.getDefault().post(new MessageEvent(1));
        super.onDestroy();
        //移除堆栈中的活动
        ActivityStackManager.getInstance().popOneActivity(this);
        // Skipped when the back key or MessageEvent 1003 has already released the player; only
        // this path also calls stopSend.
        if (mMediaPlayer != null) {
            mMediaPlayer.stopSend();
            mMediaPlayer.endEvent(mEventId);
            MediaPlayerFactory3.release();
            mMediaPlayer = null;
        }
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1003);
        mHandler.removeMessages(1004);
        // Clears all pending messages, including the self-rescheduling 1003 tick, so nothing
        // reaches handleMessage after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // From 1011 the key goes to 1012, which hides the panel and resumes. From any
                // other state it goes to 1011, which shows the panel and pauses.
                if (mState == 1011) {
                    switchPanel(1012);
                } else {
                    switchPanel(1011);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Ends the event and releases through the factory before finishing, so onDestroy
                // then sees a null player and skips its own release.
                if (mMediaPlayer != null) {
                    mMediaPlayer.endEvent(mEventId);
                    MediaPlayerFactory3.release();
                    mMediaPlayer = null;
                }
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-down events are examined; all others go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left seeks back only on auto-repeat (getRepeatCount above 0), that is while
                    // the key is held, and only once a duration is known.
                    if (event.getRepeatCount() > 0 && mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
                        switchPanel(1014);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Unlike left, right seeks forward only while playing, and it too acts only on
                    // held-key repeats.
                    if (mMediaPlayer == null || !mMediaPlayer.isPlaying())
                        break;
                    if (event.getRepeatCount() > 0 && mMediaPlayer.getDuration() > 0) {
                        switchPanel(1013);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down returns false without calling super, so the activity does not pass it
                    // to views or to onKeyDown.
                    return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 底部控制器状态的切换
     *
     * @param state
     */
    private void switchPanel(int state) {
        // With no player, nothing changes, mState included.
        if (mMediaPlayer == null) {
            return;
        }
        mState = state;
        switch (state) {
            // 1010 hides the panel, cancels pending seek, hide and tick messages, and restarts
            // playback if it is stopped; handleMessage reaches it through 1002, four seconds after
            // a seek is applied.
            case 1010:
                mHandler.removeMessages(1002);
                mHandler.removeMessages(1001);
                mHandler.removeMessages(1003);
                mSeekView.setVisibility(View.GONE);
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
                    mMediaPlayer.start();
                break;
            // 1011 shows the panel with the pause image, cancels pending seek, hide and tick
            // messages, and pauses.
            case 1011:
                mSeekView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mPauseImage.setVisibility(View.VISIBLE);
                mHandler.removeMessages(1003);
                mHandler.removeMessages(1002);
                mHandler.removeMessages(1001);
                mSeekState.setImageResource(R.drawable.btn_pause);
                playPause();
                break;
            // 1012 hides the panel and resumes, leaving pending messages in place.
            case 1012:
                mSeekView.setVisibility(View.GONE);
                playStart();
                break;
            // 1013 and 1014 show the seek panel without the pause image and move the target; only
            // 1014 sets a direction image.
            case 1013:
                mSeekView.setVisibility(View.VISIBLE);
                mPauseImage.setVisibility(View.GONE);
                mSeekBottomPanel.setVisibility(View.VISIBLE);
                playSeek(true);
                break;
            case 1014:
                mSeekView.setVisibility(View.VISIBLE);
                mPauseImage.setVisibility(View.GONE);
                mSeekBottomPanel.setVisibility(View.VISIBLE);
                mSeekState.setImageResource(R.drawable.seek_left);
                playSeek(false);
                break;
            default:
                break;
        }
    }

    /**
     * 播放快进效果
     *
     * @param front
     */
    private void playSeek(boolean front) {
        // Has no effect while isCompletion is set.
        if (isCompletion) {
            return;
        }
        // Playback is resumed so that handleMessage 1001 takes its isPlaying branch when the seek
        // is applied.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        // The first press of a burst takes the real position as its start; later presses in the
        // same burst build on the pending target.
        if (isFirstSeek) {
            isFirstSeek = false;
            mTempPosition = getPositionInfo();
        }
        // Clamp example: with a duration of 600000 and a target of 610000, the target becomes
        // 600000 - 3000 = 597000, three seconds before the end. A target at or below 0 becomes 1.
        mTempPosition = front ? mTempPosition + STATE_SEEK_MESC : mTempPosition - STATE_SEEK_MESC;
        if (mTempPosition >= mMediaPlayer.getDuration()) {
            mTempPosition = mMediaPlayer.getDuration() - (STATE_DELAYED_TIME_4 - 1000);
        } else if (mTempPosition <= 0) {
            mTempPosition = 1;
        }
        refreshSeekBar(mTempPosition);
        // Each press cancels the pending apply (1001) and hide (1002) and sets 1001 again one
        // second out, so the seek is applied only after presses stop for a second.
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1001);
        mHandler.sendEmptyMessageDelayed(1001, STATE_DELAYED_TIME_1);
    }

    /**
     * 视频暂停
     */
    public void playPause() {
        // isPause is set even when the player is not playing, so a video that is still preparing
        // stays paused once onPrepared runs.
        isPause = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mSeekBottomPanel.setVisibility(View.VISIBLE);
            // Shows the paused position on the seek bar and the clock.
            refreshSeekBar(mMediaPlayer.getCurrentPosition());
        }
    }

    /**
     * 视频恢复播放
     */
    public void playStart() {
        // Clearing isPause lets the 1003 tick resume clock updates.
        isPause = false;
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }

    /**
     * 获取当前播放时间点
     *
     * @return
     */
    public int getPositionInfo() {
        // Needs a non-null player; its only caller is playSeek, reached through switchPanel's null
        // check.
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void onPrepared(OTVPlayer otvPlayer) {
        // Hides the spinner once prepared, then keeps any pause requested while loading.
        mProgressBar.setVisibility(View.GONE);
        if (isPause) {
            otvPlayer.pause();
        } else {
            otvPlayer.start();
            refreshSeekBar(mMediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public boolean onError(OTVPlayer otvPlayer, int what, int extra, String url) {
        // Error -38 and the 9999/9999 pair are passed over silently; every other error hides the
        // spinner and shows a toast. Both paths return true.
        if (what == -38 || (what == 9999 && extra == 9999)) {
            return true;
        } else {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, "播放错误", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onCompletion(OTVPlayer otvPlayer) {
        // Closes the event opened in playVideoSub; instanceof is also false when the field is
        // null.
        if (mMediaPlayer instanceof OTVMediaPlayer3) {
            mMediaPlayer.endEvent(mEventId);
        }
    }

    @Override
    public boolean onInfo(OTVPlayer otvPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // At buffering end the spinner is hidden only if playback is running, so a paused
                // player keeps it visible.
                if (mMediaPlayer.isPlaying())
                    mProgressBar.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mProgressBar.setVisibility(View.GONE);
                break;
        }
        // Returns false in every case.
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 1002, posted four seconds after a seek is applied, hides the panel and makes sure
            // playback runs through state 1010.
            case 1002:
                switchPanel(1010);
                break;
            // 1001 applies the pending target. While playing, it seeks, and when the seek
            // completes it starts playback and begins the one-second 1003 tick. Otherwise it
            // issues no seek here; the listener seeks to mTempPosition when a later seek
            // completes, reading the field at that moment rather than its current value.
            case 1001:
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.seekTo(mTempPosition);

                        mMediaPlayer.setOnSeekCompleteListener(new OTVPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(OTVPlayer player) {
                                player.start();
                                mHandler.removeMessages(1003);
                                mHandler.sendEmptyMessageDelayed(1003, STATE_DELAYED_TIME_1);
                            }
                        });
                    } else {
                        mMediaPlayer.setOnSeekCompleteListener(new OTVPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(OTVPlayer player) {
                                player.seekTo(mTempPosition);
                                mHandler.removeMessages(1003);
                                mHandler.sendEmptyMessageDelayed(1003, STATE_DELAYED_TIME_1);
                            }
                        });
                    }
                }
                // Ends the burst so the next press starts from the real position, then schedules
                // the 1002 hide four seconds later.
                isFirstSeek = true;
                mTempPosition = 0;
                mHandler.removeMessages(1002);
                mHandler.sendEmptyMessageDelayed(1002, STATE_DELAYED_TIME_4);
                break;
            // 1003 runs every second while a player exists: it updates the clock if playing and
            // not paused, then posts itself again. It stops when the player is null, when states
            // 1010 or 1011 remove it, or when onDestroy clears the handler.
            case 1003:
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying() && !isPause)
                        mCurrentPositionTime.setText(getPlayTime(mMediaPlayer.getCurrentPosition()));

                    mHandler.removeMessages(1003);
                    mHandler.sendEmptyMessageDelayed(1003, STATE_DELAYED_TIME_1);
                }

                break;
            case 1004:
                // 1004 hides the watch-record container.
                mWatchRecordContainer.setVisibility(View.GONE);
                break;
        }
        // Returns false for every message.
        return false;
    }

    /**
     * 判断Activity 是否可用
     *
     * @param activity
     * @return
     */
    public static boolean isDestroy(Activity activity) {
        // A null or finishing activity counts as unusable, and so does a destroyed one on API 17
        // and later, where isDestroyed exists; below API 17 only the first two are checked.
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts only from onStart to onStop, so MessageEvent 1003 closes the
        // player only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Type 1003 ends the event, releases the player through the factory and finishes, the same
        // sequence as the back key; other types are ignored.
        if (event.type == 1003) {
            Log.e("homereceiver", "onMessageEvent: playactivity 1003");
            if (mMediaPlayer != null) {
                mMediaPlayer.endEvent(mEventId);
                MediaPlayerFactory3.release();
                mMediaPlayer = null;
            }
            finish();
        }
    }
}
