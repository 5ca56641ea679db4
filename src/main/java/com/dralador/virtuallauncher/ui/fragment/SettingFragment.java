/*
 * Shows device and app details (model, MAC, device IP, client code, time, player and app versions)
 * and uploads a player log file on request, reporting success or failure in an on-screen panel.
 * onCreateView binds views with ButterKnife, registers with EventBus and fills the screen in
 * initView. An upload can start from a click on tvSendLog or from ENTER forwarded by MainActivity;
 * both run the same background task. The outcome reaches handler either through App's upload
 * callback or directly as message 1235. handler then hides the progress bar and shows the matching
 * panel. Because the screen is driven by D-pad keys, focus is moved by hand in the key handler,
 * the click handler and on EventBus messages.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.aliyun.sls.android.sdk.utils.IPService;
import com.dralador.player.OTVPlayer;
import com.dralador.tracker.Tracker;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.DialogWebViewActivity;
import com.dralador.virtuallauncher.MainActivity;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.ui.activity.yjt.GuideActivity;
import com.dralador.virtuallauncher.util.ApkUtil;
import com.dralador.virtuallauncher.util.ClickUtils;
import com.dralador.virtuallauncher.util.FileUtils;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener2;
import com.dralador.virtuallauncher.util.IpUtil;
import com.dralador.virtuallauncher.util.MacKeeper;
import com.dralador.virtuallauncher.util.ThreadUtils;
import com.dralador.virtuallauncher.util.UploadKeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements FragmentKeyeventListener2 so the host activity can pass key events in; onAttach
 * registers this instance with MainActivity for that.
 */
public class SettingFragment extends BaseFragment implements FragmentKeyeventListener2 {
    @BindView(R.id.tvEquipmentType)
    TextView tvEquipmentType;
    @BindView(R.id.tvEquipmentIP)
    TextView tvEquipmentIP;
    @BindView(R.id.tvMac)
    TextView tvMac;
    @BindView(R.id.tvDataState)
    TextView tvDataState;
    @BindView(R.id.tvDataIP)
    TextView tvDataIP;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvClientCode)
    TextView tvClientCode;
    @BindView(R.id.tvSendLog)
    TextView tvSendLog;
    @BindView(R.id.tvSubmitCode)
    TextView tvSubmitCode;
    @BindView(R.id.tvSureSuccess)
    TextView tvSureSuccess;
    @BindView(R.id.rlSuccess)
    RelativeLayout rlSuccess;
    @BindView(R.id.tvSureFailed)
    TextView tvSureFailed;
    @BindView(R.id.rlFailed)
    RelativeLayout rlFailed;
    @BindView(R.id.llUpdateLogResult)
    RelativeLayout llUpdateLogResult;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tvPlayerVersion1)
    TextView tvPlayerVersion1;
    @BindView(R.id.tvPlayerVersion2)
    TextView tvPlayerVersion2;
    @BindView(R.id.tv_yhxy)
    TextView tvYhxy;
    @BindView(R.id.tv_yszc)
    TextView tvYszc;
    @BindView(R.id.tvYjt)
    TextView tvYjt;
    public boolean isDown = false;
    /**
     * When true, each upload also calls IPService.asyncGetIp with handler before uploading.
     */
    public boolean isAsyncGetIp = false;
    /**
     * Set only from msg.obj of a 1530101 message in handler, and sent as the first argument of
     * asyncUploadLog.
     */
    public String source_ip = "";//IP地址

    /**
     * Written by the upload-success callback just before message 1234 is queued; handler shows it
     * in tvSubmitCode.
     */
    private String errorCode = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. bind must run before initView, which writes to the bound fields.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        ButterKnife.bind(this, view);
        // Paired with unregister in onDestroyView, so each view creation registers exactly once.
        EventBus.getDefault().register(this);
        initView();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity; any other Context makes this cast throw
        // ClassCastException.
        super.onAttach(context);
        ((MainActivity) context).setFragmentKeyeventListener2(this);
    }

    private void initView() {
        // The time is formatted once, when the view is created, and is not refreshed while the
        // screen stays open.
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        Date date = new Date(now);
        String time = format.format(date);
        tvTime.setText(time);

        tvPlayerVersion1.setText("V" + ApkUtil.getAPPVersionName(App.getInstance()));
        // The MAC is looked up only while MacKeeper holds an empty string; after that the cached
        // value is reused.
        if (MacKeeper.getMac().equals("")) {
            MacKeeper.setMac(IpUtil.getIptvMacString(getActivity()));
        }
        // The player version is split at its first "JNI: " marker. For example, "A JNI: B" puts "A
        // " into tvDataState and "JNI: B" into tvDataIP. Without the marker, both views keep their
        // layout text.
        if (OTVPlayer.getVersion() != null && !(OTVPlayer.getVersion().isEmpty()) && OTVPlayer.getVersion().contains("JNI: ")) {
            String[] parts = OTVPlayer.getVersion().split("JNI: ");
            tvDataState.setText(parts[0]);
            tvDataIP.setText("JNI: " + parts[1]);
        }
        tvEquipmentType.setText("设备型号：" + Build.MODEL);
        tvMac.setText("Mac地址：" + MacKeeper.getMac());
        tvClientCode.setText("客户端编号：" + Tracker.getInstance("920024", App.getInstance(), null).getCookieID());
        // The network lookup runs in a ThreadUtils task. Its result is posted to a main-looper
        // Handler so the TextView is only touched on the main thread.
        ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() throws Throwable {
                final String ip = IpUtil.GetNetIp();
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        tvEquipmentIP.setText("设备IP：" + ip);
                    }
                });
                return null;
            }

            @Override
            public void onSuccess(Void result) {

            }
        });
        // This callback receives the result of asyncUploadLog. Each branch queues an empty
        // ThreadUtils task and sends the handler message from that task's onSuccess.
        App.getInstance().setUploadResult(new App.UploadResult() {
            @Override
            public void getResult(boolean result, final String code) {
                if (result) {
                    ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // errorCode is assigned before message 1234 is queued, so the success
                            // panel reads this upload's code. Removing any pending 1234 first
                            // means results that arrive within 400 ms produce a single panel
                            // update.
                            errorCode = code;
                            handler.removeMessages(1234);
                            handler.sendEmptyMessageDelayed(1234, 400);
                        }

                        @Override
                        public Void doInBackground() throws Throwable {
                            return null;
                        }
                    });
                } else {
                    ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {

                        @Override
                        public void onSuccess(Void result) {
                            // Same debounce as the success branch: a pending 1235 is dropped and
                            // one is queued 400 ms later.
                            handler.removeMessages(1235);
                            handler.sendEmptyMessageDelayed(1235, 400);
                        }

                        @Override
                        public Void doInBackground() throws Throwable {
                            return null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Highlights whichever of tvYhxy or tvYszc has focus with color_1682CD and returns it to white
     * when focus leaves. The focus listener's boolean is ignored; hasFocus() is read instead.
     */
    @OnFocusChange({R.id.tv_yhxy, R.id.tv_yszc})
    public void onViewFocuseChanged(View view) {
        switch (view.getId()) {
            case R.id.tv_yhxy:
                if(view.hasFocus()){
                    tvYhxy.setTextColor(getContext().getResources().getColor(R.color.color_1682CD));
                }else{
                    tvYhxy.setTextColor(getContext().getResources().getColor(R.color.white));
                }
                break;
            case R.id.tv_yszc:
                if(view.hasFocus()){
                    tvYszc.setTextColor(getContext().getResources().getColor(R.color.color_1682CD));
                }else{
                    tvYszc.setTextColor(getContext().getResources().getColor(R.color.white));
                }
                break;
        }
    }

    @OnClick({R.id.tvSendLog, R.id.tvSureSuccess, R.id.tvSureFailed, R.id.tv_yhxy, R.id.tv_yszc,R.id.tvYjt})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvSendLog:
                // The upload starts only when ClickUtils.isFastClick() returns true; otherwise the
                // click does nothing.
                if (ClickUtils.isFastClick()) {
                    // The progress bar stays visible until handler gets 1234 or 1235 from the
                    // upload result callback, or 1235 at once when no upload keys are set.
                    progressBar.setVisibility(View.VISIBLE);
                    ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
                                @Override
                                public void onSuccess(Void result) {

                                }

                                @Override
                                public Void doInBackground() throws Throwable {
                                    // logs stays "" if reading fails. FileNotFoundException is an
                                    // IOException, so a missing file also leads to an upload with
                                    // empty text.
                                    String logs = "";

                                    try {
                                        String fileName = FileUtils.getLogDir(getActivity()) + "logcat-otvplayer.log";
                                        File file = new File(fileName);
                                        BufferedReader reader = new BufferedReader(new FileReader(file));
                                        String line = "";
                                        StringBuilder stringBuilder = new StringBuilder();
                                        // Each line is trimmed and followed by "\n". For example,
                                        // the lines "  a " and "b" become "a\nb\n".
                                        while ((line = reader.readLine()) != null) {
                                            stringBuilder.append(line.trim());
                                            stringBuilder.append("\n");
                                        }
                                        reader.close();
                                        logs = stringBuilder.toString();
                                    } catch (IOException e) {

                                    }
                                    // asyncGetIp is asynchronous, so asyncUploadLog below receives
                                    // whatever source_ip already holds. An address fetched here
                                    // can only reach source_ip later, through a 1530101 message.
                                    if (isAsyncGetIp) {
                                        try {
                                            IPService.getInstance().asyncGetIp("https://api.ipify.org?format=text", handler);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Nothing is uploaded from here unless both keys are non-null
                                    // and non-empty; without them the failure panel shows.
                                    if (UploadKeeper.getAk() != null && !UploadKeeper.getAk().isEmpty() && UploadKeeper.getSk() != null && !UploadKeeper.getSk().isEmpty()) {
                                        // The SLS client is set up again with the current keys
                                        // before every upload.
                                        App.getInstance().setupSLSClient(UploadKeeper.getAk(), UploadKeeper.getSk());
                                        App.getInstance().asyncUploadLog(source_ip, logs, true);
                                    } else {
                                        // Sending from the background thread is allowed; the
                                        // message is still handled on handler's looper.
                                        handler.sendEmptyMessage(1235);
                                    }
                                    return null;
                                }
                            }
                    );
                }
                break;
            // Both confirm buttons close the result panel and put focus back on tvSendLog, so the
            // D-pad user returns to the send button.
            case R.id.tvSureSuccess:
            case R.id.tvSureFailed:
                llUpdateLogResult.setVisibility(View.GONE);
                tvSureSuccess.clearFocus();
                tvSureFailed.clearFocus();
                tvSendLog.requestFocus();
                break;
            case R.id.tv_yhxy:
                // The page path is passed as the "url" extra to DialogWebViewActivity; the tv_yszc
                // case below does the same with a different page.
                Intent agreementIntent = new Intent(getContext(), DialogWebViewActivity.class);
                agreementIntent.putExtra("url", "file:///android_asset/yhxy.html");
                startActivity(agreementIntent);
                break;
            case R.id.tv_yszc:
                Intent privacyIntent = new Intent(getContext(), DialogWebViewActivity.class);
                privacyIntent.putExtra("url", "file:///android_asset/yszc.html");
                startActivity(privacyIntent);
                break;
            case R.id.tvYjt:
                startActivity(new Intent(getContext(), GuideActivity.class));
                break;
        }
    }

    /**
     * The Handler is created with the fragment, before onCreateView, and is bound to the Looper of
     * the thread that constructs the fragment. Because it already exists, the callbacks set in
     * initView can use it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success: shows rlSuccess with the stored error code and moves focus to
                // tvSureSuccess, so the next ENTER or click dismisses the panel.
                case 1234:
                    progressBar.setVisibility(View.GONE);
                    llUpdateLogResult.setVisibility(View.VISIBLE);
                    rlSuccess.setVisibility(View.VISIBLE);
                    rlFailed.setVisibility(View.GONE);
                    tvSubmitCode.setText("错误编号为：" + errorCode);
                    tvSendLog.clearFocus();
                    tvSureFailed.clearFocus();
                    tvSureSuccess.requestFocus();
                    break;
                // Failure: shows rlFailed and moves focus to tvSureFailed.
                case 1235:
                    progressBar.setVisibility(View.GONE);
                    llUpdateLogResult.setVisibility(View.VISIBLE);
                    rlFailed.setVisibility(View.VISIBLE);
                    rlSuccess.setVisibility(View.GONE);
                    tvSendLog.clearFocus();
                    tvSureFailed.requestFocus();
                    tvSureSuccess.clearFocus();
                    break;
                // msg.obj is cast to String; the stored value is used by the next upload.
                case 1530101:
                    source_ip = (String) msg.obj;

                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping pending 1234, 1235 and 1530101 messages stops a delayed 400 ms result from
        // touching views after the view is gone.
        if (handler != null) {
            handler.removeMessages(1530101);
            handler.removeMessages(1234);
            handler.removeMessages(1235);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * && binds tighter than ||, so isDestroyed() is only called on API 17 or later. For example,
     * on API 16 a live, non-finishing activity returns false.
     */
    public static boolean isDestroy(Activity activity) {
        return activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onFragmentKeyEvent(KeyEvent keyEvent, int id) {
        Log.e("qqqq0", "onFragmentKeyEvent:90011 ");
        // Only key-down events with id 2 are handled. Key-up events and other ids fall through to
        // false.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && id == 2) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // BACK is not consumed, so the caller's own back handling runs.
                return false;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                // While the result panel is visible, ENTER only closes it; a later press is needed
                // to start another upload.
                if (llUpdateLogResult.getVisibility() == View.VISIBLE) {
                    llUpdateLogResult.setVisibility(View.GONE);
                } else {
                    if (ClickUtils.isFastClick()) {
                        // ENTER starts an upload only while tvSendLog has focus. The steps match
                        // the tvSendLog click path in onViewClicked.
                        if (tvSendLog.hasFocus()) {
                            progressBar.setVisibility(View.VISIBLE);
                            ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {

                                        }

                                        @Override
                                        public Void doInBackground() throws Throwable {
                                            String logs = "";

                                            try {
                                                String fileName = FileUtils.getLogDir(getActivity()) + "logcat-otvplayer.log";
                                                File file = new File(fileName);
                                                BufferedReader reader = new BufferedReader(new FileReader(file));
                                                String line = "";
                                                StringBuilder stringBuilder = new StringBuilder();
                                                while ((line = reader.readLine()) != null) {
                                                    stringBuilder.append(line.trim());
                                                    stringBuilder.append("\n");
                                                }
                                                reader.close();
                                                logs = stringBuilder.toString();
                                            } catch (IOException e) {

                                            }
                                            if (isAsyncGetIp) {
                                                try {
                                                    IPService.getInstance().asyncGetIp("https://api.ipify.org?format=text", handler);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (UploadKeeper.getAk() != null && !UploadKeeper.getAk().isEmpty() && UploadKeeper.getSk() != null && !UploadKeeper.getSk().isEmpty()) {
                                                App.getInstance().setupSLSClient(UploadKeeper.getAk(), UploadKeeper.getSk());
                                                App.getInstance().asyncUploadLog(source_ip, logs, true);
                                            } else {
                                                handler.sendEmptyMessage(1235);
                                            }
                                            return null;
                                        }
                                    }
                            );
                        }
                    }
                }
                // ENTER and DPAD_CENTER are consumed even when nothing was started.
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {//2002move left
                Log.e("qqqq","onFragmentKeyEvent:2002");
                // LEFT moves focus within the row (tvYszc to tvYhxy, tvSendLog to tvYjt). From any
                // other view it posts event 2002 for other subscribers.
                if(tvYszc.hasFocus()){
                    tvYhxy.requestFocus();
                }else if(tvSendLog.hasFocus()){
                    tvYjt.requestFocus();
                }else{
                    EventBus.getDefault().post(new MessageEvent(2002));
                }
                // LEFT also closes an open result panel.
                if (llUpdateLogResult.getVisibility() == View.VISIBLE) {
                    llUpdateLogResult.setVisibility(View.GONE);
                }else{
                    Log.e("qqqq","onFragmentKeyEvent:2002");
                }
                return true;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent message) {
        // ThreadMode.MAIN makes EventBus deliver this on the main thread, so requestFocus is
        // called there. Event 3003 moves focus to tvYjt.
        if(message.type==3003){
            Log.e("qqqq","onMessageEvent:3003 ");
            tvYjt.requestFocus();
        }
    }
}
