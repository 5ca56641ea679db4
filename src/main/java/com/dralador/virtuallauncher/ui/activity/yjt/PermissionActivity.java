/*
 * Startup gate that checks storage permissions and then forwards either to UserRuleActivity, with
 * the extra "intent" set to "permissionactivity", while the "hasagree" value in the "wnuserrule"
 * preferences is 0, or to GuideActivity. On Android 6.0 and later any missing permissions are
 * requested first, and forwarding waits for the result. A denial or an empty result ends the
 * activity without forwarding.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.UserRuleActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Both storage permissions are checked and requested together.
     */
    private static String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int PERMISSION_CODES = 1001;
    /**
     * 0, the default when nothing is stored, means the user rule has not been accepted yet.
     */
    private int hasagree=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        SharedPreferences preferences = App.getInstance().getSharedPreferences("wnuserrule", Context.MODE_PRIVATE);
        hasagree = preferences.getInt("hasagree", 0);
        // Below M, permissions are granted at install, so the activity forwards at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //高于6.0
            //判断是否拥有权限
            requestPermission();
        }else {
            if (hasagree == 0){//未同意用户协议
                Intent intent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                intent.putExtra("intent", "permissionactivity");
                startActivity(intent);
            }else {
                startActivity(new Intent(this, GuideActivity.class));
            }
            Log.i("permissionactivity","onCreate: ");
            finish();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Only permissions not yet granted are collected and requested.
        List<String> requestPermissionList = new ArrayList<>();
        for (String permission : perms) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(this,permission);
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission) {
                requestPermissionList.add(permission);
            }
        }

        if (requestPermissionList.size() > 0) {
            //有权限没有通过，需要申请
            requestPermissions(requestPermissionList.toArray(new String[requestPermissionList.size()]), PERMISSION_CODES);
        } else {
            // With everything already granted, it forwards at once without a dialog.
            if (hasagree == 0){//未同意用户协议
                Intent intent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                intent.putExtra("intent", "permissionactivity");
                startActivity(intent);
            }else {
                startActivity(new Intent(this, GuideActivity.class));
            }
            finish();
        }

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode== PERMISSION_CODES){
            // An empty array means the request was interrupted; the user is told to reopen and the
            // activity finishes.
            if (grantResults.length > 0) {
                boolean haspermission = true;
                // Any single denial clears haspermission, and the activity then finishes with no
                // message.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        haspermission = false;
                    }
                }
                if (haspermission){

                    if (hasagree == 0){//未同意用户协议
                        Intent intent = new Intent(PermissionActivity.this, UserRuleActivity.class);
                        intent.putExtra("intent", "permissionactivity");
                        startActivity(intent);
                    }else {
                        startActivity(new Intent(this, GuideActivity.class));
                    }
                    finish();
                }else {
                    finish();
                }
            }else {
                //权限获取失败
                Toast.makeText(this, "权限获取失败，请重新进入", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
