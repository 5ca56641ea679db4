/*
 * Stand-in for the leanback BaseGridView widget, which no registry serves: a RecyclerView laying
 * out one row or one column, with a gap between items.
 */
package com.open.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseGridView extends RecyclerView {

    private int margin;

    BaseGridView(Context context, AttributeSet attrs, final int orientation) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, orientation, false));
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                if (orientation == LinearLayoutManager.HORIZONTAL) {
                    outRect.right = margin;
                } else {
                    outRect.bottom = margin;
                }
            }
        });
    }

    void setItemMargin(int margin) {
        this.margin = margin;
        invalidateItemDecorations();
    }
}
