/*
 * Plays a video full screen from the "path" intent extra and closes itself when playback ends or
 * fails, reporting the outcome to the caller through setResult. onCreate hides the title bar, sets
 * the fullscreen flags, inflates the layout, starts playback and then registers the listeners.
 * Completion and error both return RESULT_OK with a "result" text extra, so the caller can tell
 * them apart only by that text. The static instance holds the most recently created activity, and
 * both listeners finish through it.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dralador.virtuallauncher.R;

public class AdVideoView extends Activity {

    private static String logTag = "YFYVirtualLauncherVideo";
    public static AdVideoView instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ad_video);
        // getStringExtra returns null when "path" is absent, and toString then throws, so callers
        // must always supply it.
        String videoPath = getIntent().getStringExtra("path").toString();
        Log.i(logTag, "video path = " + videoPath);
        FullScreenVideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.start();
        Log.i(logTag, "video started");
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.i(logTag, "video prepare");
                // Playback is started again once the media is prepared; looping is off so that the
                // completion listener fires after a single pass.
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.i(logTag, "video OnCompletion");
                Intent intent = new Intent();
                intent.putExtra("result", "video ad finished");
                AdVideoView.this.setResult(RESULT_OK, intent);
                AdVideoView.instance.finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.i(logTag, "video OnError");
                Intent intent = new Intent();
                intent.putExtra("result", "video ad error");
                AdVideoView.this.setResult(RESULT_OK, intent);
                AdVideoView.instance.finish();
                // Returning false tells MediaPlayer the error was not handled, which makes it also
                // call the completion listener.
                return false;
            }
        });


    }
}
