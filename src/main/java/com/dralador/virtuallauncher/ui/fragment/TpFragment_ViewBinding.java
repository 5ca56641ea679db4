/*
 * Connects TpFragment's four view fields to views in an inflated layout and later clears them
 * again. The constructor fills the fields and unbind empties them; unbind may run only once per
 * binding.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralador.virtuallauncher.R;

public class TpFragment_ViewBinding implements Unbinder {
  private TpFragment target;

  @UiThread
  public TpFragment_ViewBinding(TpFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing or its view has another type, and puts
    // the quoted field description into the error message.
    target.mCodeImage = Utils.findRequiredViewAsType(source, R.id.code_image, "field 'mCodeImage'", ImageView.class);
    target.ivLoginSuccess = Utils.findRequiredViewAsType(source, R.id.ivLoginSuccess, "field 'ivLoginSuccess'", ImageView.class);
    target.mCodeExpire = Utils.findRequiredViewAsType(source, R.id.llCodeExpire, "field 'mCodeExpire'", LinearLayout.class);
    target.rlActivityWechatLogin = Utils.findRequiredViewAsType(source, R.id.rlActivityWechatLogin, "field 'rlActivityWechatLogin'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TpFragment target = this.target;
    // Clearing target before the fields makes a second unbind call throw instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCodeImage = null;
    target.ivLoginSuccess = null;
    target.mCodeExpire = null;
    target.rlActivityWechatLogin = null;
  }
}
