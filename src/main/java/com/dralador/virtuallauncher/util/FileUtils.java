/*
 * Static helpers for path strings, file and directory checks, recursive deletion and sizing,
 * zipping a folder, and choosing a working directory. getStorageSubDir picks the yxds directory on
 * mounted external storage, or else the context cache directory, appends a subdirectory name and
 * creates it through ensureDirExists. A second group handles a route script under FILES_DIR:
 * appendToFile recreates the file through createFreshFile and writes the text, then
 * restartRouteService makes the script executable with chmod and sets the ctl.start system
 * property through reflection. Many methods report failure as false, -1 or null and catch and
 * print exceptions instead of throwing them.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils
{

    /**
     * For a file, everything from its last '.' is kept and appended to newName; a directory, or a
     * file with no '.', takes newName as it is. Example: "a.tar.gz" renamed to "b" becomes "b.gz".
     * The result is that of renameTo.
     */
    public static boolean renameFile(File file, String newName){
        File destFile;
        if (file.isDirectory()) {
            destFile = new File(file.getParentFile(), newName);
        }else {
            int dot = file.getName().lastIndexOf('.');
            String newFileName = newName
                    + (dot < 0 ? "" : file.getName().substring(dot));
            destFile = new File(file.getParentFile(), newFileName);
        }
        if (file.renameTo(destFile)) {
            return true;
        }
        return false;
    }


    /**
     * Return file name without extension.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        if (filePath.isEmpty()) {
            return filePath;
        }

        int extenPosi = filePath.lastIndexOf(DOT);
        int filePosi = filePath.lastIndexOf(File.separator);
        if (filePosi == -1) {
            return (extenPosi == -1 ? filePath : filePath.substring(0, extenPosi));
        }
        if (extenPosi == -1) {
            return filePath.substring(filePosi + 1);
        }
        // Both positions are compared so that a dot in a directory name is not taken as an
        // extension: "/a/b.txt" gives "b", "/a.b/c" gives "c", and "x.tar.gz" (no separator) gives
        // "x.tar".
        return (filePosi < extenPosi ? filePath.substring(filePosi + 1, extenPosi)
                : filePath.substring(filePosi + 1));
    }


    /**
     * Returns the text after the last separator, or the whole path when there is none; a path
     * ending in a separator, such as "/a/b/", gives an empty string.
     */
    public static String getFileName(String filePath) {
        if (filePath.isEmpty()) {
            return filePath;
        }

        int filePosi = filePath.lastIndexOf(File.separator);
        return (filePosi == -1) ? filePath : filePath.substring(filePosi + 1);
    }

    /**
     * Returns the text before the last separator, or "" when there is none; "/a" also gives ""
     * because the separator is at index 0, so substring(0, 0) is empty.
     */
    public static String getParentDirPath(String filePath) {
        if (filePath.isEmpty()) {
            return filePath;
        }

        int filePosi = filePath.lastIndexOf(File.separator);
        return (filePosi == -1) ? "" : filePath.substring(0, filePosi);
    }

    /**
     * Extension separator used by getFileNameWithoutExtension and getFileExtension.
     */
    public static final String DOT = ".";

    /**
     * Returns the text after the last dot, without the dot: "/a/b.tar.gz" gives "gz". Returns ""
     * when there is no dot or when the last dot lies in a directory part, as in "/a.b/c".
     */
    public static String getFileExtension(String filePath) {
        if (filePath.isEmpty()) {
            return filePath;
        }

        int extenPosi = filePath.lastIndexOf(DOT);
        int filePosi = filePath.lastIndexOf(File.separator);
        if (extenPosi == -1) {
            return "";
        }
        return (filePosi >= extenPosi) ? "" : filePath.substring(extenPosi + 1);
    }

    /**
     * Returns false when the path has no parent part ("a.txt" or "/a.txt", through
     * getParentDirPath), true when the parent is already a directory, and otherwise the mkdirs
     * result, which is false if a plain file already holds that name.
     */
    public static boolean createParentDirs(String filePath) {
        String dirPath = getParentDirPath(filePath);
        if (dirPath.isEmpty()) {
            return false;
        }

        File file = new File(dirPath);
        if (file.exists() && file.isDirectory()) {
            return true;
        }

        return file.mkdirs();
    }

    /**
     * An empty path gives false without touching the file system; a directory also gives false.
     */
    public static boolean isFilePath(String path){
        if (path.isEmpty()) {
            return false;
        }

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        }

        return false;
    }

    /**
     * Mirror of isFilePath: true only for an existing directory.
     */
    public static boolean isDirectoryPath(String path){
        if (path.isEmpty()) {
            return false;
        }

        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return true;
        }

        return false;
    }

    /**
     * An empty or missing path counts as success and returns true. The delete results of the
     * children are ignored; only the final delete of pathName is returned, and that fails if any
     * child could not be removed.
     */
    public static boolean deletePath(String pathName) {
        if (pathName.isEmpty()) {
            return true;
        }

        File path = new File(pathName);
        if(!path.exists()) {
            return true;
        }

        if (path.isFile()) {
            return path.delete();
        }

        if (!path.isDirectory()) {
            return false;
        }

        if(path.isDirectory()) {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deletePath(file.getAbsolutePath());
                }
            }
        }

        return path.delete();

    }
    /**
     * Same result rules as deletePath, but it takes a File, logs each step, deletes a directory
     * with a null or empty listing directly, and turns any exception into false.
     */
    public static boolean deleteFileRecursively(File file) {
        try {
            if(!file.exists()){
                LogUtil.debug("!file.exists()" + file.exists());
                return true;
            }

            if (file.isFile()) {
                LogUtil.debug("file.isFile()" + file.isFile());
                return file.delete();
            }

            if (!file.isDirectory()) {
                LogUtil.debug("!file.isDirectory()" + file.isDirectory());
                return false;
            }

            if(file.isDirectory()) {
                LogUtil.debug("file.isDirectory()" + file.isDirectory());
                File[] files = file.listFiles();
                LogUtil.debug("childFile.length:" + (files == null ? 0 : files.length));
                if(files == null ||files.length == 0){
                    LogUtil.debug("childFile == null:" + (files == null ? true : false));
                    LogUtil.debug("childFile.length == 0:" + (files != null));
                    return file.delete();
                }
                // Child results are not checked here; the delete of file at the end reports
                // whether the whole tree went away.
                for (File childFile : files) {
                    FileUtils.deleteFileRecursively(childFile);
                    LogUtil.debug("deleteFile:------");
                }
            }
            return file.delete();
        }
        catch (Exception e ){
            LogUtil.debug(" deleteFile Exception" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the length in bytes of an existing regular file, and -1 for an empty path, a missing
     * path or a directory.
     */
    public static long getFileLength(String filePath){
        if (filePath.isEmpty()) {
            return -1;
        }

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return file.length();
        }

        return -1;
    }

    /**
     * Adds up the lengths of all regular files below dirFile, recursing into subdirectories, which
     * add nothing themselves. If dirFile cannot be listed, listFiles gives null, the exception
     * from reading its length is caught here, and the sum so far (0 at the top level) is returned.
     */
    public static long getFolderSize(File dirFile) throws Exception {
        long size = 0;
        try {
            File[] fileList = dirFile.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Name of the working directory directly under the external storage root, used by
     * getSdCardYxdsDir.
     */
    public static final String YXDS_DIR_NAME = "yxds";

    /**
     * Subdirectory names that getDownloadDir, getLogDir and getTestDir pass to getStorageSubDir.
     */
    public static final String DOWNLOAD_DIR_NAME = "download";
    public static final String LOG_DIR_NAME = "log";
    public static final String TEST_DIR_NAME = "test";

    public static String getDownloadDir(final Context context) {
        return getStorageSubDir(context, DOWNLOAD_DIR_NAME);
    }

    public static String getLogDir(final Context context) {
        return getStorageSubDir(context, LOG_DIR_NAME);
    }

    public static String getTestDir(final Context context) {
        return getStorageSubDir(context, TEST_DIR_NAME);
    }

    /**
     * Both possible bases end with a separator, so subDir is appended directly and given a
     * trailing separator: with external storage at root R, getLogDir gives R + "/yxds/log/".
     * Returns null when the directory cannot be made to exist.
     */
    public static String getStorageSubDir(final Context context, final String subDir) {
        StringBuilder sb = new StringBuilder();
        if (isSdCardAvailable()) {
            LogUtil.debug("----isSDCardAvailable true");
            sb.append(getSdCardYxdsDir());
        } else {
            LogUtil.debug("----isSDCardAvailable false");
            sb.append(getCacheDirPath(context));
        }
        sb.append(subDir).append(File.separator);

        String dirPath = sb.toString();
        return ensureDirExists(dirPath) ? dirPath : null;
    }

    /**
     * Only the plain mounted state counts; storage that is mounted read-only reports a different
     * state and gives false, so the cache directory is used instead.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }


    /**
     * External storage root plus "/yxds/", with a trailing separator so callers can append names
     * by concatenation.
     */
    public static String getSdCardYxdsDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator).append(YXDS_DIR_NAME)
                .append(File.separator);
        return sb.toString();
    }


    /**
     * Cache directory with a trailing "/" for concatenation, or null when getCacheDir gives null.
     */
    public static String getCacheDirPath(Context context) {
        File cacheDir = context.getCacheDir();
        if (null == cacheDir) {
            return null;
        } else {
            return cacheDir.getAbsolutePath() + "/";
        }
    }


    /**
     * Returns true at once for an existing directory; otherwise it tries mkdirs. If mkdirs fails,
     * the whole yxds directory on external storage is deleted recursively. The value returned is
     * dir.exists() afterwards, not the mkdirs result.
     */
    public static boolean ensureDirExists(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }

        boolean result = dir.mkdirs();

        if(!result){
            FileUtils.deleteFileRecursively(new File(getSdCardYxdsDir()));
        }
        LogUtil.debug("----file.exists():" + dir.exists());
        return dir.exists();
    }

    /**
     * Deletes every regular file below path but keeps path itself and all subdirectories, because
     * directories are only recursed into and never deleted. A null or missing path does nothing.
     */
    public static void clearDirectory(File path) {
        try {
            if (path == null) {
                return;
            }
            if (!path.exists()) {
                return;
            }

            if (path.isDirectory()) {
                File files[] = path.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        FileUtils.clearDirectory(f);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry names are taken relative to the parent of srcFolder, so they start with the folder's
     * own name: zipping "/x/log" gives entries such as "log/a.txt".
     */
    public static void zipFolder(String srcFolder, String destZipFile) {
        ZipOutputStream zip = null;

        try {
            zip = new ZipOutputStream(new FileOutputStream(destZipFile));

            File folder = new File(srcFolder);
            LogUtil.debug("---->"+folder.getParent()+"==="+folder.getAbsolutePath());
            addToZip(folder.getParent()+ File.separator,folder.getName(), zip);

            zip.finish();
            zip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * folder must end with a separator because the path is built by plain concatenation. fileName
     * is the path below folder and is the entry name, so "log/sub/a.txt" stays "log/sub/a.txt".
     */
    private static void addToZip(String folder,String fileName,  ZipOutputStream zip) throws Exception {
        LogUtil.debug("folderString:"+folder+"\nfileString:"+fileName+"\n==========================");
        if(zip==null) return;
        File folderObject = new File(folder + fileName);
        if(folderObject.isFile()){
            ZipEntry zipEntry = new ZipEntry(fileName);
            FileInputStream fis =new FileInputStream(folderObject);
            zip.putNextEntry(zipEntry);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while((bytesRead = fis.read(buffer)) != -1){
                zip.write(buffer, 0, bytesRead);
            }
            zip.closeEntry();
        }else {
            // An empty directory gets an explicit entry ending in a separator so that it still
            // appears in the archive.
            String[] fileList = folderObject.list();
            if(fileList.length <= 0) {
                zip.putNextEntry(new ZipEntry(fileName + File.separator));
                zip.closeEntry();
            }
            for (int i = 0, size = fileList.length; i < size; i++){
                // Child names are joined with "/", the separator used in zip entry names, while
                // folder stays fixed as the base for building file paths.
                addToZip( folder, fileName+"/"+fileList[i], zip);
            }
        }
    }

    /**
     * Returns the absolute paths of the direct children only, in listFiles order, without
     * recursing. Returns null when dirPath cannot be listed and an empty list for an empty
     * directory.
     */
    public static ArrayList<String> listFilePaths(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (null == files) {
            LogUtil.debug("----空目录");
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(files[i].getAbsolutePath());
        }
        return list;
    }

    /**
     * Returns the first child whose absolute path contains "yxds.log" anywhere, so "yxds.log.1"
     * also matches, and so does every child if dirPath itself contains that text.
     */
    public static String findYxdsLogFile(String dirPath) {
        ArrayList<String> files = listFilePaths(dirPath);
        if (files == null) {
            return null;
        }
        for (String s : files) {
            if (s.contains("yxds.log")) {
                return s;
            }
        }
        return null;
    }


    /**
     * 去掉扩展名
     */
    public static String removeExtension(String path) {
        // Cuts at the last '.' anywhere in the string, including a directory name: "/a.b/c" gives
        // "/a". A null or empty path is returned unchanged.
        if (path != null && path.length() > 0) {
            int dot = path.lastIndexOf('.');
            if (dot > -1 && dot < (path.length())) {
                return path.substring(0, dot);
            }
        }
        return path;
    }

    /**
     * new File throws on a null path; that exception is caught and reported as false.
     */
    public static boolean fileExists(String path) {
        try {
            File file = new File(path);
            if (file.exists() == false) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void appendToFile(String string, String path, String fileName) {
        // createFreshFile empties an existing file first, so the text replaces the old content.
        createFreshFile(path, fileName);

        // path must end with a separator, because the file name is built by plain concatenation.
        String filename = path + fileName;
        try {
            File file = new File(filename);

            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + filename);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" writes file content through to storage on each write; the seek to the
            // current length places the text after any existing bytes.
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            long fileLength = file.length();
            randomFile.seek(fileLength);
            randomFile.write(string.getBytes());
            LogUtil.debug("route.sh=" + string);
            randomFile.close();

            // Runs after every successful write, whatever fileName was; it always acts on the
            // route script in FILES_DIR.
            restartRouteService();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    /**
     * Leaves an empty file at path + fileName, deleting and recreating it if one exists. The
     * returned File may name a file that was never created when creation failed, and is null only
     * if the File could not be built.
     */
    public static File createFreshFile(String path, String fileName) {
        createDirIfMissing(path);

        File file = null;
        try {
            file = new File(path + fileName);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                LogUtil.debug("----delete file");
                file.delete();
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * mkdir creates only the last directory level, so the parent of path must already exist.
     */
    private static void createDirIfMissing(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }


    /**
     * Directory of the route script; paths are built by concatenation, which is why it ends with
     * "/".
     */
    protected static String FILES_DIR ="/data/data/com.dralador.vvpn/files/";
    protected static String ROUTE_SCRIPT_NAME = "route.sh";

    /**
     * The result of delete is not checked, and a missing file is not an error.
     */
    public static void deleteFileInFilesDir(String fileName) {
        try {
            File file = new File(FILES_DIR, fileName);
            file.delete();
            LogUtil.debug("----delete file again");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the route script line by line and logs each line fetched after the first; the
     * collected text is not returned.
     */
    public static void readRouteScript() {
        try {
            String filename = FILES_DIR + ROUTE_SCRIPT_NAME;
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
                LogUtil.debug("----read content：" + line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * script permission changed & service start
     */
    protected static void restartRouteService() {
        // chmod runs first so that the script can be executed when the init service is started
        // through the ctl.start property.
        setScriptExecutable();
        setSystemProperty("ctl.start", "confroute");
    }

    /**
     * Runs chmod 755 on the route script as a separate process, waits for it to exit, and then
     * reads its standard output into a list.
     */
    private static void setScriptExecutable() {
        try {
            String filename = FILES_DIR + ROUTE_SCRIPT_NAME;

            String command = "chmod 755 " + filename;
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);
            proc.waitFor();

            InputStream inputstream = proc.getInputStream();
            InputStreamReader inputstreamreader = new InputStreamReader(
                    inputstream);
            BufferedReader bufferedreader = new BufferedReader(
                    inputstreamreader);
            String line;
            List<String> strList = new ArrayList<String>();
            while ((line = bufferedreader.readLine()) != null) {
                strList.add(line);
            }
        } catch (Exception e) {
            LogUtil.debug("setPermission:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void setSystemProperty(String key, String value) {
        try {
            LogUtil.debug("SystemProperties  before");
            // android.os.SystemProperties is a hidden platform class, so it is reached by name
            // through reflection.
            Class<?> c = Class.forName("android.os.SystemProperties");
            LogUtil.debug("SystemProperties  middle");
            Method set = c.getMethod("set", String.class, String.class);
            LogUtil.debug("SystemProperties  after");
            // set is static, so the receiver passed to invoke is ignored. Each reflection failure
            // is logged and swallowed, so callers cannot tell whether the property was set.
            set.invoke(c, key, value);
            LogUtil.debug("SystemProperties  end");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.debug("ClassNotFoundException:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogUtil.debug("NoSuchMethodException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            LogUtil.debug("IllegalAccessException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.debug("IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            LogUtil.debug("InvocationTargetException:" + e.getMessage());
        }

    }

    /** 删除单个文件 */
    public static boolean deleteSingleFile(String filePath) {
        //实例化File
        File file = new File(filePath);
        //判断是否是文件（）是否存在（）
        if (file.exists() && file.isFile()) {
            //删除并判断是否删除成功
            if (file.delete()) {
                // Returns true only when the path is an existing regular file and delete succeeds.
                Log.i("FileUtils", "Copy_Delete.deleteSingleFile: 删除单个文件" + file + "成功！");
                return true;
            } else {
                Log.i("FileUtils", "删除单个文件" + file + "失败！");
                return false;
            }
        } else {
            // A directory also takes this branch and is reported as not existing.
            Log.i("FileUtils", "删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

}
