/*
 * Binds FileFragment's deviceList field to the device_list view as a HorizontalGridView, and
 * findRequiredViewAsType throws if that view is absent. unbind clears the field and forgets the
 * fragment, so a second unbind throws IllegalStateException.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.open.leanback.widget.HorizontalGridView;
import com.dralador.virtuallauncher.R;

public class FileFragment_ViewBinding implements Unbinder {
    private FileFragment target;

    @UiThread
    public FileFragment_ViewBinding(FileFragment target, View source) {
        this.target = target;

        target.deviceList = Utils.findRequiredViewAsType(source, R.id.device_list, "field 'deviceList'", HorizontalGridView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FileFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.deviceList = null;
    }
}
