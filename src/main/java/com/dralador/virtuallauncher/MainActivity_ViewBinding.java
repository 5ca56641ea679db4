/*
 * Wires MainActivity's views for ButterKnife: it finds the three tab TextViews, the tab bar layout
 * and the fragment container under a root view, assigns them to the activity's fields, and gives
 * each tab a focus-change listener that forwards to MainActivity.onFocusChange. unbind reverses
 * this exactly once, clearing the fields and removing the listeners.
 */
package com.dralador.virtuallauncher;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View fileTabView;

  private View netTabView;

  private View settingTabView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches the window's decor view, so setContentView must run before binding, as it does in
    // MainActivity.onCreate.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The description strings name the field and method in the error raised when a required id is
    // missing from the layout.
    view = Utils.findRequiredView(source, R.id.tv_tab_file, "field 'tvTabFile' and method 'onFocusChange'");
    target.tvTabFile = Utils.castView(view, R.id.tv_tab_file, "field 'tvTabFile'", TextView.class);
    fileTabView = view;
    // The hasFocus flag is dropped and only the view is passed; MainActivity checks
    // view.hasFocus() itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_tab_net, "field 'tvTabNet' and method 'onFocusChange'");
    target.tvTabNet = Utils.castView(view, R.id.tv_tab_net, "field 'tvTabNet'", TextView.class);
    netTabView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_tab_setting, "field 'tvTabSetting' and method 'onFocusChange'");
    target.tvTabSetting = Utils.castView(view, R.id.tv_tab_setting, "field 'tvTabSetting'", TextView.class);
    settingTabView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0);
      }
    });
    target.rlTab = Utils.findRequiredViewAsType(source, R.id.rl_tab, "field 'rlTab'", RelativeLayout.class);
    target.fragmentsContain = Utils.findRequiredViewAsType(source, R.id.fragments_contain, "field 'fragmentsContain'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTabFile = null;
    target.tvTabNet = null;
    target.tvTabSetting = null;
    target.rlTab = null;
    target.fragmentsContain = null;

    // Removing the listeners stops the tab views from calling into the released activity.
    fileTabView.setOnFocusChangeListener(null);
    fileTabView = null;
    netTabView.setOnFocusChangeListener(null);
    netTabView = null;
    settingTabView.setOnFocusChangeListener(null);
    settingTabView = null;
  }
}
