/*
 * Stand-in for a USB stick plugged into the box: a folder that the system reports as a mounted
 * public volume. Its shadow answers StorageManager.getVolumes()/getBestVolumeDescription(), the
 * hidden calls through which FileFragment and USBReceiver find volumes; register it with
 * robolectric.properties "shadows=".
 */
package com.dralador.stubs;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UsbStick {

    /** The stick that ships with the stand-ins: two videos and a text file. */
    public static final File DEFAULT = new File("stubs/host/usb").getAbsoluteFile();

    private static final Map<File, String> MOUNTED = new LinkedHashMap<>();

    public static void plugIn(File dir, String label) {
        MOUNTED.put(dir.getAbsoluteFile(), label);
    }

    public static void pullOut(File dir) {
        MOUNTED.remove(dir.getAbsoluteFile());
    }

    public static void pullOutAll() {
        MOUNTED.clear();
    }

    @Implements(StorageManager.class)
    public static class Shadow extends ShadowStorageManager {

        @Implementation
        protected List<VolumeInfo> getVolumes() {
            List<VolumeInfo> volumes = new ArrayList<>();
            int n = 1;
            for (File dir : MOUNTED.keySet()) {
                VolumeInfo volume = new VolumeInfo("public:8," + n++, VolumeInfo.TYPE_PUBLIC, null, null);
                volume.path = dir.getPath();
                volume.state = VolumeInfo.STATE_MOUNTED;
                volumes.add(volume);
            }
            return volumes;
        }

        @Implementation
        protected String getBestVolumeDescription(VolumeInfo volume) {
            return MOUNTED.get(new File(volume.path));
        }
    }
}
