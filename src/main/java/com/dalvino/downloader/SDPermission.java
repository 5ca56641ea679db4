/*
 * Checks whether the app can really write to the download folder on external storage. It creates
 * the folder if needed, removes any old probe file, creates a new one, writes a short byte string
 * into it and deletes it again. It returns true only when every step succeeds. DownloadConfig
 * calls it on each new file lookup, so the folder is created as a side effect.
 */
package com.dalvino.downloader;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SDPermission {
    public static boolean hasWritePermission() {
        String path = Environment.getExternalStorageDirectory().toString() + DownloadConfig.getInstance().getDownloadFolder();

        // 判断路径是否存在
        File f = new File(path);
        if (!f.isDirectory()) {
            boolean created = f.mkdirs();
            // mkdirs also fails when the path already exists as a plain file, which counts as no
            // permission.
            if (!created) {
                return false;
            }
        }
        // 测试 文件创建
        f = new File(path, "dbmt.txt");
        try {
            if (f.exists()) {
                f.delete();
            }
            boolean created = f.createNewFile();
            if (!created) {
                return false;
            }
            try (OutputStream os = new FileOutputStream(f)) {
                os.write("abcdefghi!@#$%^".getBytes());
                os.flush();
            }
            Log.d("test", "SDPermission: f's length " + f.length());
            f.delete();
            Log.d("test", "SDPermission: it has the permission to write");
            return true;
        } catch (FileNotFoundException e) {
            Log.d("test", "SDPermission: fileNotFoundException");
            return false;
        } catch (IOException e) {
            Log.d("test", "SDPermission: IOException");
            return false;
        }
    }
}
