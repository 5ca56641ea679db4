/*
 * Reacts to each broadcast it receives by rebuilding the app-wide list of USB storage paths in
 * App.getInstance().deviceList, then posting a MessageEvent of type 1001 on the default EventBus
 * so subscribers can reread that list. onReceive stores the StorageManager before it calls
 * getUName, because getUName's reflective lookup invokes methods on it. getUName clears the shared
 * list and fills it from the first source that yields entries: hidden StorageManager volume
 * methods, then the output of the mount command, then UsbNameUtil. isMounted is a separate static
 * check against /proc/mounts whose result onReceive only logs.
 */
package com.dralador.virtuallauncher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.util.UsbNameUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 系统的U盘插拔监听
 *
 */
public class USBReceiver extends BroadcastReceiver {

    private static final String TAG = USBReceiver.class.getSimpleName();

    private static final String MOUNTS_FILE = "/proc/mounts";
    /**
     * Set on every onReceive before getUName runs; the reflective volume lookup calls getVolumes
     * and getBestVolumeDescription on this instance.
     */
    private StorageManager mStorageManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        String action = intent.getAction();
        // For a mount, the mount point is taken from the path of the intent's data URI.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            String mountPath = intent.getData().getPath();
            Log.d(TAG, "mountPath = " + mountPath);
            if (!TextUtils.isEmpty(mountPath)) {
                // The result is only logged; the list refresh below runs whether it is true or
                // false.
                boolean isMounted = isMounted(mountPath);
                Log.d(TAG, "onReceive: U盘挂载" + isMounted);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.d(TAG, "onReceive: U盘移除了");
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

        }

        // Runs for every action that reaches this receiver, including boot completion and actions
        // matched by no branch above, so the list is rebuilt even when nothing was mounted.
        getUName();

        if (App.getInstance().deviceList.size() > 0) {
            for (int i = 0; i < App.getInstance().deviceList.size(); i++) {
                Log.e(TAG, "onCreateView: " + App.getInstance().deviceList.get(i));
            }
        }

        // 通知U盘状态变化
        EventBus.getDefault().post(new MessageEvent(1001));
    }


    /**
     * 通过读取挂载信息里面是否有对应路径的挂载信息
     *
     * @param mountPoint
     * @return
     */
    public static boolean isMounted(String mountPoint) {
        boolean res = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MOUNTS_FILE));

            String line = "";
            while ((line = reader.readLine()) != null) {
                // Matches by substring anywhere in the line, so a mount point of /mnt/usb also
                // matches a line for /mnt/usb1.
                if (line.contains(mountPoint)) {
                    res = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any read failure, such as an unreadable /proc/mounts, leaves res false.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }


    /**
     * Returns the same list object that App holds rather than a new one, so a caller that edits
     * the result changes the shared state.
     */
    public List<String> getUName() {

        // Cleared first so each broadcast starts from nothing; every source below appends to this
        // one list.
        App.getInstance().deviceList.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
                // The returned method is thrown away; the lookup matters only because it throws
                // when the method is missing, which sends control to the catch and then to the
                // mount-command parsing.
                volumeInfoClass.getMethod("getDescriptionComparator");

                final Method getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", new Class[]{volumeInfoClass});
                final Method getVolumes = StorageManager.class.getMethod("getVolumes");
                Method isMountedReadable = volumeInfoClass.getMethod("isMountedReadable");

                Method getType = volumeInfoClass.getMethod("getType");
                Method getPath = volumeInfoClass.getMethod("getPath");

                List<Object> list = (List) getVolumes.invoke(mStorageManager);
                for (Object object : list) {

                    if (object == null) {
                        continue;
                    }

                    // A volume is kept only if it is both mounted readable and of type 0; its
                    // description is fetched only for logging.
                    boolean mountedReadable = (boolean) isMountedReadable.invoke(object);

                    if (mountedReadable && (int) getType.invoke(object) == 0) { //type=0为USB设备
                        File path = (File) getPath.invoke(object);
                        String description = (String) getBestVolumeDescription.invoke(mStorageManager, object);


                        String mountPath = path.getPath();
                        Log.d(TAG, "-----------path1-----------------" + description);
                        Log.d(TAG, "-----------path2 @@@@@-----------------" + mountPath);

                        App.getInstance().deviceList.add(mountPath);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-empty result returns early; an empty list, or any reflection failure caught
            // above, falls through to parsing the mount command output.
            if (App.getInstance().deviceList.size() > 0) {
                return App.getInstance().deviceList;
            }
        }

        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("mount"); // 运行命令

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each output line is treated as one space-separated mount record, and a line
                // containing any of these keywords is skipped before the filesystem checks below.
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;
                if (line.contains("legacy"))
                    continue;
                if (line.contains("shell"))
                    continue;
                if (line.contains("private"))
                    continue;
                if (line.contains("obb"))
                    continue;
                if (line.contains("media"))
                    continue;

                if (line.contains("smb"))
                    continue;
                if (line.contains("Boot0loader"))
                    continue;
                if (line.contains("Reserve"))
                    continue;

                if (line.contains("runtime"))
                    continue;
                if (line.contains("bootloader"))
                    continue;

                if (line.contains("storage/emulated"))
                    continue;


                // For a fat line the second column is taken as the path, e.g. "/dev/block/sda1
                // /mnt/usb vfat rw 0 0" yields /mnt/usb.
                if (line.contains("fat")) {
                    String[] columns = line.split(" ");
                    if (null != columns && columns.length > 1) {
                        String mountPath = columns[1];
                        if (null != mountPath && mountPath.contains("/")) {
                            App.getInstance().deviceList.add(mountPath);
                        }
                    }

                } else if (line.contains("fuse") && (line.contains("/storage/udisk") || line.contains("/storage/usbotg")) || line.contains("/dev/block/vold")) {

                    String[] columns =line.split(" ");
                    if (null != columns && columns.length > 1) {
                        String mountPath = columns[1];
                        App.getInstance().deviceList.add(mountPath);
                    }

                }else if(line.contains("ntfs")){
                    String[] names = line.split(" ");
                    if (null != names && names.length > 2) {
                        String mountPath = names[2];
                        if (null != mountPath && mountPath.contains("/")) {
                            App.getInstance().deviceList.add(mountPath);
                        }
                    }
                }

                // Only a line that the chain above did not take gets here. Every token containing
                // "storage" is added.
                else if (line.contains("/dev/fuse") && (line.contains("/storage/")) && !(line.contains("/storage/emulated"))) {
                    String[] names = line.split(" ");

                    if (null != names && names.length > 1) {

                        for (String name : names) {

                            // One line can add several entries here, and nothing removes
                            // duplicates, so the same path may appear more than once in the list.
                            if (name.contains("storage")) {
                                App.getInstance().deviceList.add(name);
                            }
                        }

                    }
                }

            }

        } catch (Exception e) {
            // If running or reading mount fails, the entries already added are kept and the
            // UsbNameUtil fallback below can still run.
            e.printStackTrace();
        }
        // UsbNameUtil is asked only when both earlier sources added nothing; a null set adds
        // nothing.
        if (App.getInstance().deviceList.size() <= 0) {
            Set<String> list = UsbNameUtil.getUsbName(App.getInstance());
            if (list != null) {
                App.getInstance().deviceList.addAll(list);
            }
        }
        return App.getInstance().deviceList;
    }
}
