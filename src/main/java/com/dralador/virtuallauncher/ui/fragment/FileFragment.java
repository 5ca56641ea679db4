/*
 * Finds mounted external storage and shows it in a horizontal grid, opening UDetailActivity with
 * the path of the chosen device. getUName fills the application-wide App deviceList, and the
 * adapter displays that same list; EventBus messages of type 1001 redisplay it and type 3001 moves
 * focus into the grid. Key events arrive from MainActivity through FragmentKeyeventListener0, and
 * the left key at the start of the grid posts type 2000. hasList records whether the grid has any
 * rows.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.open.leanback.widget.HorizontalGridView;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.MainActivity;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.ui.activity.UDetailActivity;
import com.dralador.virtuallauncher.ui.adapter.DeviceListAdapter;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener0;
import com.dralador.virtuallauncher.util.UsbNameUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileFragment extends BaseFragment implements FragmentKeyeventListener0 {

    @BindView(R.id.device_list)
    HorizontalGridView deviceList;
    private DeviceListAdapter deviceListAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file, container, false);
        // Must run before deviceList is used below, since this call assigns that field.
        ButterKnife.bind(this, root);
        // Registered here and unregistered in onDestroyView, so events reach this fragment only
        // while its view exists.
        EventBus.getDefault().register(this);
        // Must be set before getUName runs, because it is passed to the reflective StorageManager
        // calls.
        mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        deviceList.setHorizontalMargin(15);
        deviceListAdapter = new DeviceListAdapter(getActivity());
        deviceList.setAdapter(deviceListAdapter);
        deviceListAdapter.setCallback(new DeviceListAdapter.Callback() {

            @Override
            public void showDetail(String name) {
                Log.e(TAG, "showDetail: "+name);
                // The "path" extra carries whatever the adapter passed: the mount path from a
                // ",,," entry, or the whole entry otherwise.
                Intent intent=new Intent(getActivity(), UDetailActivity.class);
                intent.putExtra("path",name);
                startActivity(intent);
            }
        });

        // Rebuilds the shared list before it is displayed; the return value is ignored because the
        // same list is read from App below.
        getUName();
        if (App.getInstance().deviceList.size() > 0) {
            for (int i = 0; i < App.getInstance().deviceList.size(); i++) {
                Log.e(TAG, "onCreateView: " + App.getInstance().deviceList.get(i));
                // The adapter keeps a reference to App's list rather than a copy, so later changes
                // to that list appear after a notify.
                deviceListAdapter.setData(App.getInstance().deviceList);
                deviceListAdapter.notifyDataSetChanged();
            }

        }
        if(deviceListAdapter.getItemCount()>0){
            hasList=true;
        }else{
            hasList=false;
        }

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity: after the superclass call, the context is cast and this
        // fragment is registered through setFragmentKeyeventListener0.
        super.onAttach(context);
        ((MainActivity) context).setFragmentKeyeventListener0(this);
    }

    public boolean isDown = true;
    public boolean hasList = false;

    private static final String TAG = "FileFragment";

    /**
     * Delivered on the main thread, so the adapter and views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Type 1001 redisplays App's deviceList as it stands and recomputes hasList; this handler
        // does not scan again.
        if (event.type == 1001) {

            deviceListAdapter.setData(App.getInstance().deviceList);
            deviceListAdapter.notifyDataSetChanged();
            if(deviceListAdapter.getItemCount()>0){
                hasList=true;
            }else{
                hasList=false;
            }

        } else if (event.type == 3001) {

            Log.e("qqqq", "onMessageEvent:3001 ");
            // Type 3001 focuses the grid and scrolls back to the first row, but only when there is
            // at least one row.
            if (deviceListAdapter.getItemCount() > 0) {
                deviceList.requestFocus();
                deviceList.scrollToPosition(0);
            }
        }
    }

    /**
     * Left key on the first device posts event 2000 so that focus leaves this fragment.
     */
    @Override
    public boolean onFragmentKeyEvent(KeyEvent event, int index) {
        Log.e("qqqq0", "onFragmentKeyEvent:2000");
        // Only key-down events with index 0 are handled; everything else returns false so the
        // caller can process it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (index == 0) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        Log.e(TAG, "onFragmentKeyEvent: " + deviceListAdapter.getFocusePos());
                        // getFocusePos is the last row that took focus, for example 3 when the
                        // fourth row has it. A value of 0 hands focus out, and a larger value
                        // scrolls back one row and consumes the key.
                        if (deviceListAdapter.getFocusePos() == 0) {
                            isDown = false;
                            deviceList.clearFocus();
                            EventBus.getDefault().post(new MessageEvent(2000));
                            Log.e("qqqq", "onFragmentKeyEvent:2000");
                            return true;
                        } else if (deviceListAdapter.getFocusePos() > 0) {
                            deviceList.scrollToPosition(deviceListAdapter.getFocusePos() - 1);
                            return true;
                        }
                        break;


                }
            }
        }
        return false;
    }


    private StorageManager mStorageManager;

    /**
     * Clears and refills App's deviceList from up to three sources in turn: hidden StorageManager
     * volume methods found by reflection (API 21 and later), then the output of the mount command,
     * then UsbNameUtil. Each later source runs only when the earlier ones left the list empty, and
     * the shared list itself is returned.
     */
    public List<String> getUName() {
        // Cleared first so that each call reflects only the current scan; the adapter holds this
        // same list.
        App.getInstance().deviceList.clear();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // These classes and methods are looked up by name. If any of them is absent, the
                // exception is caught below and the mount scan runs instead.
                final Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
                final Method getDescriptionComparator = volumeInfoClazz.getMethod("getDescriptionComparator");
                final Method getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", volumeInfoClazz);
                final Method getVolumes = StorageManager.class.getMethod("getVolumes");
                final Method isMountedReadable = volumeInfoClazz.getMethod("isMountedReadable");
                final Method getType = volumeInfoClazz.getMethod("getType");
                final Method getPath = volumeInfoClazz.getMethod("getPath");

                final List<Object> volumes = (List<Object>) getVolumes.invoke(mStorageManager);
                for (Object volume : volumes) {
                    // A volume is kept only when it is non-null, mounted readable, and its getType
                    // result equals 0. Each kept volume becomes "description,,,path", for example
                    // "USB drive,,,/storage/ABCD-1234", which DeviceListAdapter splits apart
                    // again.
                    if (volume != null && (boolean) isMountedReadable.invoke(volume) && (int) getType.invoke(volume) == 0) {
                        final File file = (File) getPath.invoke(volume);
                        final String description = (String) getBestVolumeDescription.invoke(mStorageManager, volume);
                        final String uPath = file.getPath();
                        Log.d(TAG, "-----------path1-----------------" + description);
                        Log.d(TAG, "-----------path2-----------------" + uPath);
                        App.getInstance().deviceList.add(description + ",,," + uPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns early whenever reflection found a volume, so the later sources only fill an
            // empty list.
            if (App.getInstance().deviceList.size() > 0) return App.getInstance().deviceList;
        }

        Process process = null;// 用于存放外设挂载情况
        try {
            process = Runtime.getRuntime().exec("mount");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            String devicePath = null;
            while ((line = bufferedReader.readLine()) != null) {
                devicePath = null;
                // A line is dropped if any of these substrings appears anywhere in it, whether in
                // the device, mount point, type or options.
                if (line.contains("secure")) continue;
                if (line.contains("asec")) continue;
                if (line.contains("legacy")) continue;
                if (line.contains("shell")) continue;
                if (line.contains("private") || line.contains("obb")) continue;
                if (line.contains("media")) continue;
                if (line.contains("smb")) continue;
                if (line.contains("Boot0loader")) continue;
                if (line.contains("Reserve")) continue;
                if (line.contains("runtime")) continue;

                if (line.contains("bootloader")) continue;
                if (line.contains("storage/emulated")) continue;

                // Example: "/dev/block/vold/8:1 /mnt/usb vfat rw" contains "fat", is split on
                // single spaces, and adds columns[1], "/mnt/usb". The slash check keeps out a
                // second column that is not a path.
                if (line.contains("fat")) {//vfat ntfs
                    String columns[] = line.split(" ");

                    if (columns != null && columns.length > 1) {
                        devicePath = columns[1];
                    }
                    if (devicePath != null) {
                        if (devicePath.contains("/")) {
                            App.getInstance().deviceList.add(devicePath);
                        }
                    }
                } else if (line.contains("fuse") && ((line.contains("/storage/udisk")) || (line.contains("/storage/usbotg"))) || line.contains("/dev/block/vold")) {//exfat
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        devicePath = columns[1];
                        App.getInstance().deviceList.add(devicePath);
                    }
                } else if (line.contains("ntfs")) {//ntfs
                    String columns[] = line.split(" ");
                    // This branch takes the third column; for example, "/dev/block/sda1 on
                    // /mnt/ntfs type ntfs" adds "/mnt/ntfs".
                    if (columns.length > 2) {
                        String ntfsPath = columns[2];

                        if (ntfsPath != null) {
                            if (ntfsPath.contains("/")) {
                                App.getInstance().deviceList.add(ntfsPath);
                            }
                        }
                    }
                }
                // Runs after and independently of the branches above. Every column containing
                // "storage" is added unless an earlier branch or column already added it.
                if (line.contains("/dev/fuse") && line.contains("/storage/")&&!line.contains("/storage/emulated")) {//有些设备/dev/fuse 对应的是挂载的目录名与/storage/xxx
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        for (String column : columns) {
                            if (column.contains("storage") && !App.getInstance().deviceList.contains(column)) {
                                App.getInstance().deviceList.add(column);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The process is destroyed once reading ends or fails; it stays null only if exec itself
        // threw.
        if (process != null) process.destroy();
        // Final fallback, used only when neither earlier source found anything; a null result from
        // UsbNameUtil adds nothing.
        if (App.getInstance().deviceList.size() <= 0) {
            Set<String> usbNames = UsbNameUtil.getUsbName(App.getInstance());
            if (usbNames != null) {
                App.getInstance().deviceList.addAll(usbNames);
            }
        }
        return App.getInstance().deviceList;
    }
}
