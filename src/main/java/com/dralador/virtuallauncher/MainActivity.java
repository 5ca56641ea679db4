/*
 * Hosts three pages (files, network, settings) as fragments stacked in one container, showing one
 * and hiding the rest as tab focus moves. check holds the visible page index; switchFragment
 * restyles the tabs and creates each fragment on first use under a fixed tag, and
 * onSaveInstanceState stores check so a recreated activity can find those fragments and reselect
 * the page. D-pad RIGHT hands focus from the tab bar into a page by posting an EventBus message
 * and locking the tabs, LEFT goes to the key listener the visible page registered, and EventBus
 * messages from the pages give focus back to a tab. Holding mute for over seven seconds fetches
 * update info and, when it names an APK, downloads it on a worker thread and opens the installer.
 */
package com.dralador.virtuallauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;

import com.google.gson.Gson;
import com.dralador.virtuallauncher.data.bean.CheckUpdateBean;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.ui.fragment.FileFragment;
import com.dralador.virtuallauncher.ui.fragment.NetFragment;
import com.dralador.virtuallauncher.ui.fragment.SettingFragment;
import com.dralador.virtuallauncher.util.ActivityStackManager;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener0;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener1;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener2;
import com.dralador.virtuallauncher.util.OKHttpClient;
import com.dralador.virtuallauncher.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    /**
     * The tab views double as focus targets: gaining focus switches the page, and their
     * focusability is toggled as focus moves into and out of a page.
     */
    @BindView(R.id.tv_tab_file)
    TextView tvTabFile;
    @BindView(R.id.tv_tab_net)
    TextView tvTabNet;
    @BindView(R.id.tv_tab_setting)
    TextView tvTabSetting;
    @BindView(R.id.rl_tab)
    RelativeLayout rlTab;
    @BindView(R.id.fragments_contain)
    FrameLayout fragmentsContain;

    private FileFragment fileFragment;
    private NetFragment netFragment;
    private SettingFragment settingFragment;

    private FragmentManager fragmentManager;
    private static final String KEY_FG_FILE = "fg_file";
    private static final String KEY_FG_NET = "fg_net";
    private static final String KEY_FG_SET = "fg_set";
    /**
     * Indexed by page number, so FRAGMENT_TAG[i] is the tag page i is added under and later found
     * by after recreation; the order must match the cases in switchFragment.
     */
    private static final String[] FRAGMENT_TAG = {KEY_FG_FILE, KEY_FG_NET, KEY_FG_SET};
    private Context mContext;
    /**
     * Page asked for by the intent's "NUM" extra, applied once in initData after the default or
     * restored page.
     */
    private int num = 0;
    private int check = 0;//记录fragment页面  0文件，1网络，2设置

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static MainActivity INSTANCE;
    /**
     * Left-key handlers set by the pages through the setters below; dispatchKeyEvent sends
     * DPAD_LEFT to the one whose page index equals check.
     */
    private FragmentKeyeventListener0 fragmentKeyeventListener0;
    private FragmentKeyeventListener1 fragmentKeyeventListener1;
    private FragmentKeyeventListener2 fragmentKeyeventListener2;
    /**
     * Time of the first mute press, compared on release to detect a hold of more than seven
     * seconds.
     */
    private long time;
    /**
     * Assigned by the download's response handler to the saved file path and read when progress
     * reports done.
     */
    private String apkPath = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        mContext = this;
        INSTANCE = this;
        fragmentManager = getSupportFragmentManager();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        // Pushed onto the shared activity stack here and popped in onDestroy.
        ActivityStackManager.getInstance().pushOneActivity(this);
        num = getIntent().getIntExtra("NUM", 0);
        Log.e("mum", "onCreate: " + num);
        // After recreation the fragment manager has already restored the fragments, so they are
        // looked up by tag; without this switchFragment would add second copies. A missing "TAG"
        // value gives page 0.
        if (savedInstanceState != null) {
            fileFragment = (FileFragment) fragmentManager.findFragmentByTag(KEY_FG_FILE);
            netFragment = (NetFragment) fragmentManager.findFragmentByTag(KEY_FG_NET);
            settingFragment = (SettingFragment) fragmentManager.findFragmentByTag(KEY_FG_SET);
            switchFragment(savedInstanceState.getInt("TAG"));
        } else {
            switchFragment(check);
        }
        // initData runs after the first switch, so its page wins: NUM 1 or 2 selects that page,
        // and NUM 0 switches to page 0 again even when another page was restored.
        initData();
    }
    /*
    根据传入的页面序号让对应tab获取焦点，清除其他tab的焦点
     */
    private void initData() {
        // A NUM other than 0, 1 or 2 changes nothing, leaving the page chosen in onCreate.
        if (num == 0) {
            switchFragment(0);
            Log.e("mum", "onCreate0: ");
        } else if (num == 1) {
            // requestFocus fires onFocusChange, which already switches to this page; the explicit
            // switch below then only shows it again.
            tvTabNet.requestFocus();
            tvTabFile.clearFocus();
            tvTabSetting.clearFocus();
            switchFragment(1);
            Log.e("mum", "onCreate1: ");
        } else if (num == 2) {
            tvTabSetting.requestFocus();
            tvTabFile.clearFocus();
            tvTabNet.clearFocus();
            switchFragment(2);
            Log.e("mum", "onCreate2: ");
        }
    }

    /**
     * Runs on both gaining and losing focus; only the view gaining focus acts, so moving between
     * tabs switches once. switchFragment also sets check, so the assignments here repeat it.
     */
    @OnFocusChange ({R.id.tv_tab_file, R.id.tv_tab_net, R.id.tv_tab_setting})
    public void onFocusChange(View view) {
        if (view.hasFocus()) {
            switch (view.getId()) {
                case R.id.tv_tab_file:
                    switchFragment(0);
                    check = 0;
                    break;
                case R.id.tv_tab_net:
                    switchFragment(1);
                    check = 1;
                    break;
                case R.id.tv_tab_setting:
                    switchFragment(2);
                    check = 2;
                    break;
            }
        }
    }

    /**
     * Resets all tab styles, hides every existing fragment, then highlights the chosen tab and
     * shows its fragment, or creates and adds it under its tag on first use, all in one
     * transaction. Example: the first call with 1 adds a NetFragment tagged "fg_net"; later calls
     * with 1 hide the others and show it. An index outside 0 to 2 leaves every page hidden, every
     * tab unstyled and check unchanged.
     */
    private void switchFragment(int index) {
        clearSelection();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                check = 0;
                tvTabFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_focuse));
                tvTabFile.setTextColor(getResources().getColor(R.color.white));
                if (fileFragment == null) {
                    fileFragment = new FileFragment();
                    transaction.add(R.id.fragments_contain, fileFragment, FRAGMENT_TAG[index]);
                } else {
                    transaction.show(fileFragment);
                }
                break;
            case 1:
                check = 1;
                tvTabNet.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_focuse));
                tvTabNet.setTextColor(getResources().getColor(R.color.white));
                if (netFragment == null) {
                    netFragment = new NetFragment();
                    transaction.add(R.id.fragments_contain, netFragment, FRAGMENT_TAG[index]);
                } else {
                    transaction.show(netFragment);
                }
                break;
            case 2:
                check = 2;
                tvTabSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_focuse));
                tvTabSetting.setTextColor(getResources().getColor(R.color.white));
                if (settingFragment == null) {
                    settingFragment = new SettingFragment();
                    transaction.add(R.id.fragments_contain, settingFragment, FRAGMENT_TAG[index]);
                } else {
                    transaction.show(settingFragment);
                }
                break;
        }
        // commit() schedules the transaction rather than running it at once, and throws if called
        // after the activity state has been saved.
        transaction.commit();
    }

    /**
     * 清除选中的item
     */
    private void clearSelection() {
        tvTabFile.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        tvTabNet.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        tvTabSetting.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        tvTabFile.setTextColor(getResources().getColor(R.color.white_50));
        tvTabNet.setTextColor(getResources().getColor(R.color.white_50));
        tvTabSetting.setTextColor(getResources().getColor(R.color.white_50));
    }

    /**
     * 隐藏所有的fragment
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Only fragments already created or restored can be hidden; a null one has not been added
        // yet.
        if (fileFragment != null) {
            transaction.hide(fileFragment);
        }
        if (netFragment != null) {
            transaction.hide(netFragment);
        }
        if (settingFragment != null) {
            transaction.hide(settingFragment);
        }
    }

    //判断Activity是否Destroy
    public static boolean isDestroy(Activity mActivity) {
        // A null activity counts as destroyed; isDestroyed exists only from API 17, so older
        // devices rely on isFinishing alone.
        return mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are examined; key-up events and keys not handled below go to
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //具体确定哪个按键触发的事件
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT on a focused tab moves control into its page: the tab loses its highlight,
                // the page is told through EventBus (3001 file, 3002 network, 3003 settings), and
                // the tabs become unfocusable until a 2000 to 2002 message unlocks them. With no
                // tab focused, as inside a page, the key falls through to default dispatch.
                Log.e("qqqq", "dispatchKeyEvent:check =  " + check);
                if (tvTabFile.hasFocus()) {
                    // On the file tab the handoff happens only when the page has a list, but the
                    // key is consumed either way, so RIGHT never leaves the file tab by default
                    // focus search.
                    if (fileFragment.hasList == true) { //判断文件页是否有列表
                        tvTabFile.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                        tvTabFile.setTextColor(getResources().getColor(R.color.white_50));
                        EventBus.getDefault().post(new MessageEvent(3001));
                        setFocusable(false);
                    }
                    return true;
                }
                else if (tvTabNet.hasFocus()) {
                    tvTabNet.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                    tvTabNet.setTextColor(getResources().getColor(R.color.white_50));
                    EventBus.getDefault().post(new MessageEvent(3002));
                    setFocusable(false);
                    return true;
                }
                else if (tvTabSetting.hasFocus()) {
                    tvTabSetting.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                    tvTabSetting.setTextColor(getResources().getColor(R.color.white_50));
                    EventBus.getDefault().post(new MessageEvent(3003));
                    setFocusable(false);
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT goes to the listener of the visible page and is consumed; with no listener
                // registered for that page it falls through to default dispatch.
                if (fragmentKeyeventListener0 != null && check == 0) {
                    fragmentKeyeventListener0.onFragmentKeyEvent(event, check);//在文件页时
                    return true;
                }
                if (fragmentKeyeventListener1 != null && check == 1) {
                    fragmentKeyeventListener1.onFragmentKeyEvent(event, check);//在网络页时
                    return true;
                }
                if (fragmentKeyeventListener2 != null && check == 2) {
                    fragmentKeyeventListener2.onFragmentKeyEvent(event, check);//在设置页时
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN skips super, so neither the views nor onKeyDown here receive it, and
                // returning false reports it as unhandled.
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 keeps auto-repeat events from a held key from moving the start time, so
        // time marks the first press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE && event.getRepeatCount() == 0) {
            time = System.currentTimeMillis();
            Log.e("1111", "onKeyDown: ");

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A release more than 7000 ms after the press starts the update check; shorter presses
        // only reach super. With no recorded press, time is still 0 and the elapsed value exceeds
        // the limit.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE && (System.currentTimeMillis() - time) > 7000) {
            getInstallApk();
            Log.e("1111", "onKeyUp: ");
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getInstance().popOneActivity(this);
    }

    /**
     * A listener stays until replaced; passing null returns LEFT on that page to default dispatch.
     */
    public void setFragmentKeyeventListener0(FragmentKeyeventListener0 fragmentKeyeventListener0) {
        this.fragmentKeyeventListener0 = fragmentKeyeventListener0;
    }

    public void setFragmentKeyeventListener1(FragmentKeyeventListener1 fragmentKeyeventListener1) {
        this.fragmentKeyeventListener1 = fragmentKeyeventListener1;
    }

    public void setFragmentKeyeventListener2(FragmentKeyeventListener2 fragmentKeyeventListener2) {
        this.fragmentKeyeventListener2 = fragmentKeyeventListener2;
    }

    /*
    设置tab可否获取焦点
     */
    private void setFocusable(boolean focus) {
        // Called with false to lock the tab bar while a page holds focus, and with true before a
        // tab requests focus again.
        tvTabFile.setFocusable(focus);
        tvTabNet.setFocusable(focus);
        tvTabSetting.setFocusable(focus);
    }

    /*
     隐藏tab 焦点
     */
    private void clearFocus() {
        tvTabFile.clearFocus();
        tvTabNet.clearFocus();
        tvTabSetting.clearFocus();
    }

    /*
     接收EventBus传过来的消息
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Reverse of the RIGHT handoff: types 2000, 2001 and 2002 unlock the tabs and focus the
        // file, network or setting tab, whose onFocusChange then switches to that page; other
        // types are ignored. Focusability must come first, since requestFocus on an unfocusable
        // view does nothing.
        if (event.type == 2000) {
            Log.e("qqqq", "onMessageEvent: 2000");
            setFocusable(true);
            tvTabFile.requestFocus();
        } else if (event.type == 2001) {
            Log.e("qqqq", "onMessageEvent: 2001");
            setFocusable(true);
            tvTabNet.requestFocus();
        } else if (event.type == 2002) {
            Log.e("qqqq", "onMessageEvent: 2002");
            setFocusable(true);
            tvTabSetting.requestFocus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so messages posted while the activity is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 下载apk包,通过 OKHttp 请求webserve下载
     */
    public void downloadUrl(final String url) {
        Log.i("TAG", "downloadUrl: url=" + url);
        // Files go into playerOkHttp under the app's base path.
        final String downloadDir = App.getInstance().basePath + "/playerOkHttp";
        new Thread(new Runnable() {//开子线程，需要放在子线程中执行，否则会阻塞进场
            @Override
            public void run() {
                // Last "/"-separated part of the URL; a URL ending in "/dir/app.apk" gives
                // "app.apk".
                final String fileName = url.split("/")[url.split("/").length - 1];
                Log.i("downloadUrl", "fileName==" + fileName);
                OKHttpClient.getInstance().downloadFile(url, new ProgressListener() {
                    @Override
                    public void onProgress(long currentBytes, long contentLength, boolean done) {
                        Log.i("downloadUrl", "currentBytes==" + currentBytes +
                                "==contentLength==" + contentLength + "==done==" + done + "==progress==" + (int)(currentBytes * 100 / contentLength));
                        if (done) {
                            // Uses apkPath, which onResponse assigns before it starts reading the
                            // body.
                            installAPK(apkPath);
                        }
                    }
                }, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request is only logged; nothing is installed.
                        Log.i("downloadUrl", "failed to download target package, e=" + e.toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (null != response) {
                            // 下载完成
                            InputStream is = response.body().byteStream();
                            File file = new File(downloadDir);
                            // mkdirs also creates any missing parent folders.
                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            // An existing file with the same name is overwritten.
                            FileOutputStream os = new FileOutputStream(new File(downloadDir + "/" + fileName));
                            apkPath = downloadDir + File.separator + fileName;
                            // 4096 * 5 = 20,480 bytes per read.
                            int bufferSize = 4096 * 5;
                            byte[] buff = new byte[bufferSize];
                            int ch = -1;
                            while ((ch = is.read(buff)) != -1) {
                                os.write(buff, 0, ch);
                            }
                            os.flush();
                            os.close();
                            is.close();
                        }
                    }

                });
            }
        }).start();

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible page under "TAG" so onCreate can reselect it after recreation.
        outState.putInt("TAG", check);
    }

    /**
     * apkName 下载apk存放的全路径
     */
    public void installAPK(String apkName) {
        File file = new File(apkName);//访问之前下载到file的路径
        Uri uri = Uri.fromFile(file);
        try {
            // Makes the folder traversable (755) and the file readable (644) by other apps so the
            // installer can read it by path; a failure is only logged and installing is still
            // tried.
            String command = "chmod 755 " + file.getParent();
            Runtime.getRuntime().exec(command);
            String command2 = "chmod 644 " + file.getAbsolutePath();
            Runtime.getRuntime().exec(command2);
        } catch (IOException e) {
            Log.e("installAPK", "cannot modify file mode for " + apkName);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 判断是否是AndroidN以及更高的版本 兼容Android N问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * Requests update info with a fixed "sn" parameter and parses the JSON into CheckUpdateBean.
     * Only when data, a non-empty version code and a non-empty apkUrl are all present does it
     * start the download; otherwise it stops silently.
     */
    private void getInstallApk() {
        Log.i("App", "start to get target" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("sn", "R103190300000");
        OKHttpClient.getInstance().get("http://update.example/supportsingle-vn-producer/vn/apkUpdate", params, new OKHttpClient.MyCallback() {
            @Override
            public void success(final Response response) throws IOException {
                // string() reads the whole body, which can be consumed only once.
                String body = response.body().string();
                Log.d("App", "received get update string= " + body);

                CheckUpdateBean checkUpdateBean = new Gson().fromJson(body, CheckUpdateBean.class);
                if(checkUpdateBean.getData() == null|| checkUpdateBean.getData().getVersionCode() == null||
                        checkUpdateBean.getData().getVersionCode().isEmpty()||checkUpdateBean.getData().apkUrl == null
                || checkUpdateBean.getData().apkUrl.isEmpty()){
                    return;
                }

                downloadUrl(checkUpdateBean.getData().apkUrl);
            }

            @Override
            public void failed(IOException e) {
                // A failed request is only logged.
                Log.i("App", "get update onFailure: " + e.getMessage());
            }
        });
    }
}
