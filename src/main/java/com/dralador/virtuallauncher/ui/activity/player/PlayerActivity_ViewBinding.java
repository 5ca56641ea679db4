/*
 * Binds PlayerActivity's twelve @BindView fields to their views by id and clears them again. The
 * one-argument constructor searches the window's decor view, and the two-argument one looks up
 * each id under the given root with Utils.findRequiredViewAsType, which throws for a missing or
 * wrongly typed view and names the field in its message. unbind nulls every field and the stored
 * target, so a second call throws IllegalStateException.
 */
package com.dralador.virtuallauncher.ui.activity.player;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralador.virtuallauncher.R;

public class PlayerActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the bindings as cleared.
   */
  private PlayerActivity target;

  @UiThread
  public PlayerActivity_ViewBinding(PlayerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PlayerActivity_ViewBinding(PlayerActivity target, View source) {
    this.target = target;

    // Lookups run in field order, so the first missing id stops construction and leaves the later
    // fields unset.
    target.mMediaSurfaceView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mMediaSurfaceView'", SurfaceView.class);
    target.mPauseImage = Utils.findRequiredViewAsType(source, R.id.pause_image, "field 'mPauseImage'", ImageView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'mSeekBar'", SeekBar.class);
    target.mCurrentPositionTime = Utils.findRequiredViewAsType(source, R.id.current_position_time, "field 'mCurrentPositionTime'", TextView.class);
    target.mDurationTime = Utils.findRequiredViewAsType(source, R.id.duration_time, "field 'mDurationTime'", TextView.class);
    target.mSeekState = Utils.findRequiredViewAsType(source, R.id.seek_state, "field 'mSeekState'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressBar'", ProgressBar.class);
    target.mSeekBarPanel = Utils.findRequiredViewAsType(source, R.id.seek_bar_panel, "field 'mSeekBarPanel'", LinearLayout.class);
    target.mSeekBottomPanel = Utils.findRequiredViewAsType(source, R.id.seek_bottom_panel, "field 'mSeekBottomPanel'", LinearLayout.class);
    target.mSeekView = Utils.findRequiredViewAsType(source, R.id.seek_view, "field 'mSeekView'", RelativeLayout.class);
    target.mWatchRecordContainer = Utils.findRequiredViewAsType(source, R.id.watch_record_container, "field 'mWatchRecordContainer'", RelativeLayout.class);
    target.mRecordTimeView = Utils.findRequiredViewAsType(source, R.id.record_time, "field 'mRecordTimeView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerActivity target = this.target;
    // Because target is cleared before the fields are nulled, any repeated unbind fails at this
    // check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, code that runs later, such as a pending Handler message, would see these
    // view fields as null.
    target.mMediaSurfaceView = null;
    target.mPauseImage = null;
    target.mSeekBar = null;
    target.mCurrentPositionTime = null;
    target.mDurationTime = null;
    target.mSeekState = null;
    target.mProgressBar = null;
    target.mSeekBarPanel = null;
    target.mSeekBottomPanel = null;
    target.mSeekView = null;
    target.mWatchRecordContainer = null;
    target.mRecordTimeView = null;
  }
}
