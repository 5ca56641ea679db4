/*
 * Shows a countdown of COUNT_SECONDS, one number per second, driven by a Handler on the main
 * thread, then starts MainActivity and finishes itself. The tick Runnable reposts itself while
 * left is positive, and onDestroy removes it so a screen closed early never opens the tab screen
 * later.
 */
package com.dralador.virtuallauncher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Splash that counts down a few seconds, then opens the tab screen and finishes.
 */
public class CountDownADActivity extends AppCompatActivity {

    private static final int COUNT_SECONDS = 3;
    private final Handler handler = new Handler();
    private TextView countView;
    private int left = COUNT_SECONDS;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With COUNT_SECONDS 3 the view shows 3, 2 and 1 at 0 s, 1 s and 2 s; the run at 3 s
            // finds left at 0 and leaves.
            if (left > 0) {
                countView.setText(String.valueOf(left));
                left--;
                handler.postDelayed(this, 1000);
            } else {
                startActivity(new Intent(CountDownADActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        countView = findViewById(R.id.tv_count_down);
        handler.post(tick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
    }
}
