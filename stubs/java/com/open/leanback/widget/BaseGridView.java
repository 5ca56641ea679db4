/*
 * Stand-in for the leanback BaseGridView widget, which no registry serves: a RecyclerView laying
 * out one row or one column, with a gap between items. As in leanback, scrollToPosition selects that
 * item, and the item takes focus when the grid holds it (once laid out, if it is not yet).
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
    private int selection = NO_POSITION;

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

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        selection = position;
        focusSelection();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        focusSelection();
    }

    private void focusSelection() {
        ViewHolder holder = selection == NO_POSITION ? null : findViewHolderForAdapterPosition(selection);
        if (holder != null) {
            selection = NO_POSITION;
            if (hasFocus()) {
                holder.itemView.requestFocus();
            }
        }
    }

    void setItemMargin(int margin) {
        this.margin = margin;
        invalidateItemDecorations();
    }
}
