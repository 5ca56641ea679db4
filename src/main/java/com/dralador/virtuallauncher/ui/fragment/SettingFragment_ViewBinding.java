/*
 * Binds SettingFragment's annotated fields and its click and focus handlers to views in an
 * inflated layout, and undoes that in unbind. The constructor looks up each required view in
 * source and assigns it to the matching target field. For the six views that get listeners, it
 * also keeps the view in a private field. unbind first drops the target reference, then nulls all
 * twenty target fields, then removes the listeners through those six stored views.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralador.virtuallauncher.R;

public class SettingFragment_ViewBinding implements Unbinder {
  /**
   * A non-null value means the bindings are live; unbind sets it to null, and a second unbind then
   * throws.
   */
  private SettingFragment target;

  /**
   * view2131230959 and the five fields below hold the views that received listeners. They are kept
   * apart from the target's fields, so unbind can still detach listeners after those fields are
   * nulled.
   */
  private View view2131230959;

  private View view2131230963;

  private View view2131230962;

  private View view2131230983;

  private View view2131230982;

  private View view2131230972;

  @UiThread
  public SettingFragment_ViewBinding(final SettingFragment target, View source) {
    this.target = target;

    View view;
    target.tvEquipmentType = Utils.findRequiredViewAsType(source, R.id.tvEquipmentType, "field 'tvEquipmentType'", TextView.class);
    target.tvEquipmentIP = Utils.findRequiredViewAsType(source, R.id.tvEquipmentIP, "field 'tvEquipmentIP'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tvMac, "field 'tvMac'", TextView.class);
    target.tvDataState = Utils.findRequiredViewAsType(source, R.id.tvDataState, "field 'tvDataState'", TextView.class);
    target.tvDataIP = Utils.findRequiredViewAsType(source, R.id.tvDataIP, "field 'tvDataIP'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvClientCode = Utils.findRequiredViewAsType(source, R.id.tvClientCode, "field 'tvClientCode'", TextView.class);
    // Views that also get listeners are found with findRequiredView and then cast. The same View
    // object is stored both in the target field and in view2131230959 for later listener removal.
    view = Utils.findRequiredView(source, R.id.tvSendLog, "field 'tvSendLog' and method 'onViewClicked'");
    target.tvSendLog = Utils.castView(view, R.id.tvSendLog, "field 'tvSendLog'", TextView.class);
    view2131230959 = view;
    // Clicks go through ButterKnife's DebouncingOnClickListener, which drops repeats that arrive
    // too close together, before reaching the shared onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvSubmitCode = Utils.findRequiredViewAsType(source, R.id.tvSubmitCode, "field 'tvSubmitCode'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvSureSuccess, "field 'tvSureSuccess' and method 'onViewClicked'");
    target.tvSureSuccess = Utils.castView(view, R.id.tvSureSuccess, "field 'tvSureSuccess'", TextView.class);
    view2131230963 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rlSuccess = Utils.findRequiredViewAsType(source, R.id.rlSuccess, "field 'rlSuccess'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.tvSureFailed, "field 'tvSureFailed' and method 'onViewClicked'");
    target.tvSureFailed = Utils.castView(view, R.id.tvSureFailed, "field 'tvSureFailed'", TextView.class);
    view2131230962 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rlFailed = Utils.findRequiredViewAsType(source, R.id.rlFailed, "field 'rlFailed'", RelativeLayout.class);
    target.llUpdateLogResult = Utils.findRequiredViewAsType(source, R.id.llUpdateLogResult, "field 'llUpdateLogResult'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvPlayerVersion1 = Utils.findRequiredViewAsType(source, R.id.tvPlayerVersion1, "field 'tvPlayerVersion1'", TextView.class);
    target.tvPlayerVersion2 = Utils.findRequiredViewAsType(source, R.id.tvPlayerVersion2, "field 'tvPlayerVersion2'", TextView.class);
    // tv_yhxy gets both a click listener and a focus listener. The focus listener drops the
    // boolean p1 and passes only the view; onViewFocuseChanged reads hasFocus() itself.
    view = Utils.findRequiredView(source, R.id.tv_yhxy, "field 'tvYhxy', method 'onViewClicked', and method 'onViewFocuseChanged'");
    target.tvYhxy = Utils.castView(view, R.id.tv_yhxy, "field 'tvYhxy'", TextView.class);
    view2131230982 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onViewFocuseChanged(p0);
      }
    });
    // tv_yszc is wired like tv_yhxy: clicks go to onViewClicked, focus changes to
    // onViewFocuseChanged.
    view = Utils.findRequiredView(source, R.id.tv_yszc, "field 'tvYszc', method 'onViewClicked', and method 'onViewFocuseChanged'");
    target.tvYszc = Utils.castView(view, R.id.tv_yszc, "field 'tvYszc'", TextView.class);
    view2131230983 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onViewFocuseChanged(p0);
      }
    });
    // tvYjt gets a click listener only; its focus is moved from SettingFragment's key and EventBus
    // handlers.
    view = Utils.findRequiredView(source, R.id.tvYjt, "field 'tvYjt' and method 'onViewClicked'");
    target.tvYjt = Utils.castView(view, R.id.tvYjt, "field 'tvYjt'", TextView.class);
    view2131230972 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingFragment target = this.target;
    // Clearing target before the rest of the work makes any repeated unbind fail fast instead of
    // nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvEquipmentType = null;
    target.tvEquipmentIP = null;
    target.tvMac = null;
    target.tvDataState = null;
    target.tvDataIP = null;
    target.tvTime = null;
    target.tvClientCode = null;
    target.tvSendLog = null;
    target.tvSubmitCode = null;
    target.tvSureSuccess = null;
    target.rlSuccess = null;
    target.tvSureFailed = null;
    target.rlFailed = null;
    target.llUpdateLogResult = null;
    target.progressBar = null;
    target.tvPlayerVersion1 = null;
    target.tvPlayerVersion2 = null;
    target.tvYhxy = null;
    target.tvYszc = null;
    target.tvYjt = null;

    // Listeners are removed from the stored views, not the target's fields, which are already
    // null. tv_yhxy and tv_yszc lose both their click and focus listeners because they received
    // both.
    view2131230959.setOnClickListener(null);
    view2131230959 = null;
    view2131230963.setOnClickListener(null);
    view2131230963 = null;
    view2131230962.setOnClickListener(null);
    view2131230962 = null;
    view2131230982.setOnClickListener(null);
    view2131230982.setOnFocusChangeListener(null);
    view2131230982 = null;
    view2131230983.setOnClickListener(null);
    view2131230983.setOnFocusChangeListener(null);
    view2131230983 = null;
    view2131230972.setOnClickListener(null);
    view2131230972 = null;
  }
}
