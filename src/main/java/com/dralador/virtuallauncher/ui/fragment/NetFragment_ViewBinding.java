/*
 * Looks up a NetFragment's URL input and confirm text view in its inflated layout at construction,
 * and clears both references on unbind, which may run only once.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralador.virtuallauncher.R;

public class NetFragment_ViewBinding implements Unbinder {
  private NetFragment target;

  @UiThread
  public NetFragment_ViewBinding(NetFragment target, View source) {
    this.target = target;

    // Fails if the id is missing or the view has the wrong type; the string names the field in
    // that error.
    target.etUrl = Utils.findRequiredViewAsType(source, R.id.et_url, "field 'etUrl'", EditText.class);
    target.tvSure = Utils.findRequiredViewAsType(source, R.id.tv_sure, "field 'tvSure'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NetFragment target = this.target;
    // A second unbind fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUrl = null;
    target.tvSure = null;
  }
}
