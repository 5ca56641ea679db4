/*
 * Collects the mount paths of readable removable volumes. On Marshmallow and later, it reads the
 * storage volume list through reflection on hidden StorageManager and VolumeInfo methods. On older
 * systems, it filters the output of the mount command in getAllSDPath and then drops any path that
 * overlaps the primary external storage directory.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UsbNameUtil {
    private static final String TAG = "UsbNameUtil";

    /**
     * 获取USB的名称
     */
    public static Set<String> getUsbName(Context context) {
        // From Marshmallow on, volumes come from VolumeInfo methods reached by reflection; older
        // systems parse the output of the mount command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
                // The return value is unused; the lookup acts as a probe, because a missing method
                // throws and the outer catch then makes the whole call return null.
                volumeInfoClazz.getMethod("getDescriptionComparator");
                Method getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", volumeInfoClazz);
                Method getVolumes = StorageManager.class.getMethod("getVolumes");
                Method isMountedReadableMethod = volumeInfoClazz.getMethod("isMountedReadable");
                Method getType = volumeInfoClazz.getMethod("getType");
                Method getPath = volumeInfoClazz.getMethod("getPath");
                // Any reflective failure in the lookups or in this call ends in the outer catch
                // and returns null instead of an empty set.
                List<Object> volumes = (List<Object>) getVolumes.invoke(mStorageManager);
                HashSet<String> mountInfos = new HashSet<>();
                try {
                    for (Object volume : volumes) {
                        if (volume != null && (boolean) isMountedReadableMethod.invoke(volume)) {
                            int type = (int) getType.invoke(volume);
                            // Only volumes that are mounted readable and whose getType returns 0
                            // are kept.
                            if (type == 0) {
                                getBestVolumeDescription.invoke(mStorageManager, volume);
                                File file = (File) getPath.invoke(volume);
                                mountInfos.add(file.getPath());
                            }
                        }
                    }
                } catch (Exception e) {

                }
                return mountInfos;
            } catch (Exception e) {
                return null;
            }
        } else {
            HashSet<String> allSDPath = getAllSDPath();
            if (allSDPath == null) {
                return null;
            }
            Iterator<String> iterator = allSDPath.iterator();
            // Removes each candidate that contains, or is contained in, the primary external
            // storage path; with "/mnt/sdcard" as that path, both "/mnt/sdcard" and
            // "/mnt/sdcard/usb" are dropped.
            while (iterator.hasNext()) {
                String next = iterator.next();
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                String path = null;
                if (externalStorageDirectory != null) {
                    path = externalStorageDirectory.getPath();
                }
                if (next != null && path != null && (next.contains(path) || path.contains(next))) {
                    iterator.remove();
                }
            }
            // The filtered set is copied into a new HashSet before it is returned.
            return new HashSet<>(allSDPath);
        }
    }

    /**
     * Runs "mount" and reads each output line. A line that contains any excluded keyword is
     * skipped outright. A remaining line that contains "fat" (which includes "vfat") contributes
     * its second space-separated token when that token contains "/". A "fuse" line contributes its
     * second token only when it mentions /storage/udisk or /storage/usbotg. A failure is caught,
     * and the paths gathered so far are returned.
     */
    public static HashSet<String> getAllSDPath() {
        HashSet<String> mSdList = new HashSet<>();

        String line;
        try{
            Process p = Runtime.getRuntime().exec("mount");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                //只需要是fat/fuse格式的挂载点
                if (line.contains("secure")) {
                    continue;
                } else if (line.contains("asec")) {
                    continue;
                } else if (line.contains("legacy")) {
                    continue;
                } else if (line.contains("shell")) {
                    continue;
                } else if (line.contains("private")) {
                    continue;
                } else if (line.contains("obb")) {
                    continue;
                } else if (line.contains("media")) {
                    continue;
                }else if(line.contains("smb")){
                    continue;
                }else if(line.contains("Boot0loader")){
                    continue;
                }else if(line.contains("Reserve")){
                    continue;
                }else if(line.contains("runtime")){
                    continue;
                }else if(line.contains("bootloader")){
                    continue;
                }else if(line.contains("storage/emulated")){
                    continue;
                }
                if(line.contains("fat")){
                    // In "/dev/block/vold/8:1 /mnt/usb vfat rw", the second token "/mnt/usb" is
                    // the mount point that gets added.
                    String[] strings = line.split(" ");
                    if (strings.length > 1) {
                        String path = strings[1];
                        if (path != null && path.contains("/")) {
                            mSdList.add(path);
                        }
                    }
                }else if (line.contains("fuse")) {
                    if (line.contains("/storage/udisk") || line.contains("/storage/usbotg")) {
                        String[] strings = line.split(" ");
                        if (strings.length > 1) {
                            mSdList.add(strings[1]);
                        }
                    }
                }

            }


        }  catch(Exception e){
            e.printStackTrace();
        }

        return mSdList;
    }

}
