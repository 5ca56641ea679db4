/*
 * Stand-in for the leanback HorizontalGridView widget, which no registry serves: one row.
 */
package com.open.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class HorizontalGridView extends BaseGridView {

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayoutManager.HORIZONTAL);
    }

    /** Gap in pixels between two items. */
    public void setHorizontalMargin(int margin) {
        setItemMargin(margin);
    }
}
