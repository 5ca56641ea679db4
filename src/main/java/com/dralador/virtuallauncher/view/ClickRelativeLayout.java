/*
 * Forwards DPAD right key presses to one listener and Enter or DPAD center presses to another,
 * then lets normal key dispatch continue unchanged.
 */
package com.dralador.virtuallauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class ClickRelativeLayout extends RelativeLayout {

    /**
     * A null value means the key is passed on without any callback.
     */
    private OnRigthActionListener mRigth = null;
    private OnCenterActionListener mCenter = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Only ACTION_DOWN events fire the listeners, so a press calls back once, plus once for
        // each auto-repeat.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (key) {
                case KeyEvent.KEYCODE_ENTER:
                    if (null != mCenter) {
                        mCenter.onCenter();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (null != mRigth) {
                        mRigth.OnRigth();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (null != mCenter) {
                        mCenter.onCenter();
                    }
                    break;
            }
        }
        // The event always reaches super, because the listeners do not consume it, so focus
        // movement and child handling still take place.
        return super.dispatchKeyEvent(event);
    }

    /**
     * 点击事件监听
     */
    public interface OnCenterActionListener {
        void onCenter();
    }

    public interface OnRigthActionListener {
        void OnRigth();
    }

    public ClickRelativeLayout(Context context) {
        super(context);
    }

    public ClickRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置右键事件监听
     */
    public void setOnRigthActionListener(ClickRelativeLayout.OnRigthActionListener onActionListener) {
        this.mRigth = onActionListener;
    }

    /**
     * 设置中点击事件监听
     */
    public void setOnCenterActionListener(ClickRelativeLayout.OnCenterActionListener onActionListener) {
        this.mCenter = onActionListener;
    }

}
