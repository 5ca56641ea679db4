/*
 * Binds and unbinds UDetailActivity's two views by id: the one-argument constructor searches the
 * window's decor view, the two-argument one any root given, and both fail if a view is missing or
 * of the wrong type. unbind nulls both fields and works only once, since a second call throws
 * IllegalStateException.
 */
package com.dralador.virtuallauncher.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.open.leanback.widget.VerticalGridView;
import com.dralador.virtuallauncher.R;

public class UDetailActivity_ViewBinding implements Unbinder {
  private UDetailActivity target;

  @UiThread
  public UDetailActivity_ViewBinding(UDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UDetailActivity_ViewBinding(UDetailActivity target, View source) {
    this.target = target;

    target.vgFileList = Utils.findRequiredViewAsType(source, R.id.vg_file_list, "field 'vgFileList'", VerticalGridView.class);
    target.tvNofile = Utils.findRequiredViewAsType(source, R.id.tv_nofile, "field 'tvNofile'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vgFileList = null;
    target.tvNofile = null;
  }
}
