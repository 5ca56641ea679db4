/*
 * Splash screen that waits two seconds and then routes the user. If the integer "hasagree" in the
 * private "wnuserrule" preferences is 0 or absent, UserRuleActivity opens; otherwise
 * CountDownADActivity opens. Either way the splash finishes itself, so Back does not return to it.
 */
package com.dralador.virtuallauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

public class FirstActivity extends AppCompatActivity {

     private int hasagree = 0;
    private Context mContext;
    private static final int PERMISSION_CODES = 1001;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        ButterKnife.bind(this);
        mContext = this;
        SharedPreferences preferences = App.getInstance().getSharedPreferences("wnuserrule", MODE_PRIVATE);
        // Read once here; a value written later is not seen by the delayed Runnable.
        hasagree = preferences.getInt("hasagree", 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                if (hasagree == 0) {
                    intent.setClass(FirstActivity.this, UserRuleActivity.class);
                } else {
                    intent.setClass(FirstActivity.this, CountDownADActivity.class);
                }

                startActivity(intent);
                FirstActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping every pending callback stops the delayed navigation when the activity dies
        // before the two seconds pass, so nothing is started from a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

}
