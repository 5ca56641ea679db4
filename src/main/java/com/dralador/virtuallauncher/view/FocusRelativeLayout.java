/*
 * Remembers which child held focus and sends focus back to that child when focus later enters the
 * layout again.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class FocusRelativeLayout extends RelativeLayout {

    /**
     * Set only in addFocusables while the layout has focus, and never reset to null afterwards.
     */
    private View focusedView;

    public FocusRelativeLayout(Context context) {
        super(context);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (focusedView != null) {
            // The stored child's result is returned as is, so if that child refuses focus, no
            // other descendant is tried.
            return focusedView.requestFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (hasFocus()) {
            focusedView = getFocusedChild();
        } else if (isFocusable()) {
            views.add(this);
            return;
        }
        super.addFocusables(views, direction, focusableMode);
    }
}
