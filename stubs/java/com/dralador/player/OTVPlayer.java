// Stand-in for com.dralador.player.OTVPlayer, the vendor's native video player, which no Maven
// registry serves. It has only the members that OTVMediaPlayer3, PlayerActivity and SettingFragment
// use, and plays through android.media.MediaPlayer: durations, positions, preparation, info and
// errors are what MediaPlayer reports (under Robolectric: what ShadowMediaPlayer is set up with).
package com.dralador.player;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

public class OTVPlayer {
    /** Uri types: a local file or content, an http(s) URL, any other streaming protocol. */
    public static final int URI_TYPE_LOCAL = 0;
    public static final int URI_TYPE_HTTP = 1;
    public static final int URI_TYPE_STREAM = 2;

    private static final String VERSION = "OTVPlayer 1.0 (MediaPlayer)";

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(OTVPlayer player, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(OTVPlayer player);
    }

    public interface OnErrorListener {
        /** url is the data source that failed. */
        boolean onError(OTVPlayer player, int what, int extra, String url);
    }

    public interface OnInfoListener {
        boolean onInfo(OTVPlayer player, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(OTVPlayer player);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(OTVPlayer player);
    }

    /**
     * The uri type and player type of the current data source and of the one before it, so that a
     * caller can tell when the video surface has to be set up again.
     */
    public int curUriType = -1;
    public int lastUriType = -1;
    public int curPlayerType = -1;
    public int lastPlayerType = -1;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private String dataSource;

    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;

    public OTVPlayer() {
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(OTVPlayer.this, percent);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(OTVPlayer.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(OTVPlayer.this, what, extra, dataSource);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return infoListener != null && infoListener.onInfo(OTVPlayer.this, what, extra);
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(OTVPlayer.this);
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(OTVPlayer.this);
                }
            }
        });
    }

    /**
     * True when the device has no hardware H.264 decoder, so video is decoded in software.
     */
    public static boolean isUseSoftware() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)
                        && !info.getName().startsWith("OMX.google.") && !info.getName().startsWith("c2.android.")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The player's version, then "JNI: " and the native layer it plays through.
     */
    public static String getVersion() {
        return VERSION + " JNI: android.media.MediaPlayer API " + Build.VERSION.SDK_INT;
    }

    /**
     * playerType is the pipeline the caller asks for. This stand-in has one pipeline, MediaPlayer;
     * it records the type so that curPlayerType/lastPlayerType follow the caller's choice.
     */
    public void setDataSource(Context context, Uri uri, int playerType) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mediaPlayer.setDataSource(context, uri);
        onDataSource(uri.toString(), uriType(uri.getScheme()), playerType);
    }

    public void setDataSource(String path, int playerType) throws IOException, IllegalArgumentException, IllegalStateException {
        mediaPlayer.setDataSource(path);
        Uri uri = Uri.parse(path);
        onDataSource(path, uriType(uri.getScheme()), playerType);
    }

    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        mediaPlayer.setDataSource(fd);
        onDataSource(fd.toString(), URI_TYPE_LOCAL, curPlayerType);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        mediaPlayer.setDataSource(fd, offset, length);
        onDataSource(fd.toString(), URI_TYPE_LOCAL, curPlayerType);
    }

    private void onDataSource(String source, int uriType, int playerType) {
        dataSource = source;
        lastUriType = curUriType;
        lastPlayerType = curPlayerType;
        curUriType = uriType;
        curPlayerType = playerType;
    }

    private static int uriType(String scheme) {
        if (scheme == null || "file".equals(scheme) || "content".equals(scheme) || "android.resource".equals(scheme)) {
            return URI_TYPE_LOCAL;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return URI_TYPE_HTTP;
        }
        return URI_TYPE_STREAM;
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void prepare() throws IOException, IllegalStateException {
        mediaPlayer.prepare();
    }

    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mediaPlayer.start();
    }

    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    public void stop() throws IllegalStateException {
        mediaPlayer.stop();
    }

    public void seekTo(int msec) throws IllegalStateException {
        mediaPlayer.seekTo(msec);
    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void release() {
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }
}
