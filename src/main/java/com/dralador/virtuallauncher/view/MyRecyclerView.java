/*
 * Changes the order in which a RecyclerView draws its children, so that the focused child is drawn
 * last and lies on top of overlapping neighbours. onDraw records the focused child's index before
 * the children are drawn. getChildDrawingOrder, enabled by every constructor, then swaps that
 * child with the last drawing slot.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 防止Recyclerview item重叠时焦点被覆盖
 */

public class MyRecyclerView extends RecyclerView {

    private int focusedIndex = 0;

    public MyRecyclerView(Context context) {
        super(context);
        enableChildDrawingOrder();
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        enableChildDrawingOrder();
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enableChildDrawingOrder();
    }

    private void enableChildDrawingOrder() {
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public void onDraw(Canvas c) {
        //先记录焦点子View的索引，供之后绘制子View时getChildDrawingOrder()使用
        focusedIndex = indexOfChild(getFocusedChild());
        super.onDraw(c);
    }

    //焦点子View最后绘制，其余按正常顺序
    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // indexOfChild gives -1 when no child has focus, which keeps the normal order.
        if (focusedIndex < 0) {
            return index;
        }
        //当前被遍历到(即将被绘制)的View的索引为index == childCount - 1时
        //对其进行处理,这是最后一个
        if (index == childCount - 1) {
            //焦点放到最后绘制
            if (focusedIndex <= index) {
                return focusedIndex;
            } else {
                // Reached only when the recorded index lies beyond the current children, so the
                // last slot draws normally.
                return index;
            }
        }
        // Example: with 5 children and focused index 1, slots 0 to 4 draw children 0, 4, 2, 3, 1,
        // so the last child takes the focused child's slot.
        if (index == focusedIndex) {
            return childCount - 1;
        }
        //其他view走正常顺序
        return index;
    }
}
