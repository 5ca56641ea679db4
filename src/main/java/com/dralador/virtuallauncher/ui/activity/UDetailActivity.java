/*
 * Lists the video files under a folder given in the "path" extra and opens a chosen one in
 * PlayerActivity through the "url" extra. onCreate binds the views, registers the activity with
 * ActivityStackManager, reads the extra and calls initData. initData sets up a FileListAdapter
 * with that callback, clears the static fileList and starts getAllFiles. getAllFiles walks the
 * folder recursively for .mp4 names, appends matches to the list and schedules adapter refreshes.
 */
package com.dralador.virtuallauncher.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.open.leanback.widget.VerticalGridView;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.ui.activity.player.PlayerActivity;
import com.dralador.virtuallauncher.ui.adapter.FileListAdapter;
import com.dralador.virtuallauncher.util.ActivityStackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UDetailActivity extends AppCompatActivity {

    private String path = "";
    /**
     * Static, so the list outlives one activity and is shared by every instance; initData clears
     * it before each scan.
     */
    private static List<String> fileList = new ArrayList<>();
    private static String TAG = UDetailActivity.class.getSimpleName();
    @BindView(R.id.vg_file_list)
    VerticalGridView vgFileList;
    private Context mContext;
    private FileListAdapter fileListAdapter;
    @BindView(R.id.tv_nofile)
    TextView tvNofile;
    private List<String> videoAllList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udetail);
        mContext = this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding must happen before initData, which uses vgFileList and, through getAllFiles,
        // tvNofile.
        ButterKnife.bind(this);
        ActivityStackManager.getInstance().pushOneActivity(this);

        // A missing extra leaves path null, and new File(null) in getAllFiles then throws
        // NullPointerException.
        path = getIntent().getStringExtra("path");
        initData();
    }

    private void initData() {
        vgFileList.setVerticalMargin(20);
        fileListAdapter = new FileListAdapter(mContext);
        vgFileList.setAdapter(fileListAdapter);
        fileListAdapter.setCallback(new FileListAdapter.Callback() {
            @Override
            public void showDetail(String url) {
                Log.e(TAG, "showDetail: " + url);
                Intent intent = new Intent(mContext, PlayerActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        if (fileList != null && fileList.size() > 0) {
            fileList.clear();
        }
        getAllFiles(path, ".mp4");
    }


    /**
     * Lists direct children only, subfolders included, as absolute paths; returns null when
     * listFiles gives null, e.g. for a missing folder or one that cannot be read.
     */
    public static List<String> getFilesAllName(String path) {
        Log.e("path", path);
        File file = new File(path);
        Log.e("file", file + "");
        File[] files = file.listFiles();
        Log.e("files", files + " ");
        if (files == null) {
            Log.e("error", "没有权限");
            return null;
        }
        List<String> fileName = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            fileName.add(files[i].getAbsolutePath());
        }
        return fileName;
    }

    /**
     * Keeps files, not folders, whose trimmed, lower-cased names end in .mp4, .3gp, .avi or .flv,
     * so "Clip.MP4 " matches; subfolders are not searched.
     */
    public List<String> getVideo(String path) {
        List<String> list = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(this, "文件夹不存在", Toast.LENGTH_SHORT).show();
            return null;
        }
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String name = files[i].getName();
                Log.i(TAG, name);
                Log.d(TAG, String.valueOf(i));

                if (name.trim().toLowerCase().endsWith(".mp4")
                        || name.trim().toLowerCase().endsWith(".3gp")
                        || name.trim().toLowerCase().endsWith(".avi")
                        || name.trim().toLowerCase().endsWith(".flv")) {
                    list.add(files[i].getPath());// 记录视频路径
                }
            }
        }

        return list;
    }

    /**
     * 该方法是扫描当前目录下的所有指定文件
     *
     * @param path   当前目录
     * @param suffix 文件类型
     */
    public List<String> getAllFiles(String path, String suffix) {
        // Unlike getVideo, the suffix match here is case-sensitive, so with ".mp4" a file named
        // A.MP4 is skipped.
        File file = new File(path);
        if (!file.exists()) { //如果给的路径不存在，返回null
            return null;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }

        //循环遍历 一个一个进行判断，
        for (File child : files) {
            //如果是文件，并且以给定的后缀结尾，就进行处理
            if (child.isFile() && child.getName().endsWith(suffix)) {
                // The no-file text is hidden only once a match is found; with no match the views
                // keep the visibility set by the layout.
                tvNofile.setVisibility(View.GONE);
                vgFileList.setVisibility(View.VISIBLE);
                String fileName = child.getName();//得到文件名带后缀
                String filePath = child.getAbsolutePath(); //得到文件路径

                //fileName.length()-4 是去掉后缀后的文件名长度，据此截取
                String tempName = child.getName().substring(0, fileName.length() - 4);
                // tempName is used only in this log line; cutting 4 characters fits a
                // four-character suffix, so a.mp4 gives a.
                Log.d(TAG, "fileName:" + tempName);
                Log.d(TAG, "filePath:" + filePath);
                try {
                    fileList.add(filePath);
                    Log.e(TAG, "getAllFiles: " + fileList.size());
                    // Each match posts its own refresh on the calling thread's looper, and each
                    // refresh hands the same shared list to the adapter, so a folder with three
                    // videos schedules three identical refreshes about 500 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fileListAdapter.setData(fileList);
                            fileListAdapter.notifyDataSetChanged();
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.e(TAG, "getAllFiles: " + e.getMessage());
                }


            } else if (child.isDirectory()) {
                // The recursive call adds to the same static list, so its return value is not
                // needed and is dropped.
                getAllFiles(child.getAbsolutePath(), suffix);

            }
        }

        // Returns the shared static list itself; null comes back only for a missing or unlistable
        // folder, and inside recursion that null is ignored.
        return fileList;
    }

}
