/*
 * Stand-in for the leanback VerticalGridView widget, which no registry serves: one column.
 */
package com.open.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class VerticalGridView extends BaseGridView {

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayoutManager.VERTICAL);
    }

    /** Gap in pixels between two items. */
    public void setVerticalMargin(int margin) {
        setItemMargin(margin);
    }
}
