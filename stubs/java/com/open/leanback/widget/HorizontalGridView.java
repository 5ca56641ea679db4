/*
 * Stand-in for the leanback HorizontalGridView widget, which no registry serves: a RecyclerView
 * laying out one row, with a gap between items.
 */
package com.open.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalGridView extends RecyclerView {

    private int margin;

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                outRect.right = margin;
            }
        });
    }

    /** Gap in pixels between two items. */
    public void setHorizontalMargin(int margin) {
        this.margin = margin;
        invalidateItemDecorations();
    }
}
