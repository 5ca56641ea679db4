/*
 * Click-listener type for marquee text views, redeclaring View.OnClickListener's onClick.
 */
package com.dralador.virtuallauncher.util;

import android.view.View;

/**
 * 抽象滚动条监听接口
 *
 */
public interface MarqueeTextViewClickListener extends View.OnClickListener {
    @Override
    void onClick(View v);
}
