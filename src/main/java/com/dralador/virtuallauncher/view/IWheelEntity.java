/*
 * Exposes the text that a wheel item shows.
 */
package com.dralador.virtuallauncher.view;

public interface IWheelEntity {

    /**
     * 获取转盘热点文字
     */
    String getWheelText();
}
