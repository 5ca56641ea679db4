/*
 * Same key-event callback contract for fragments as the other listener interfaces.
 */
package com.dralador.virtuallauncher.util;

import android.view.KeyEvent;

/**
 * Fragment 控制按键事件接口
 */
public interface FragmentKeyeventListener1 {

    boolean onFragmentKeyEvent(KeyEvent event, int keyCode);

}
