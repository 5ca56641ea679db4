package com.dralador.virtuallauncher.data.intercept;

/**
 * @Description: android 异步加载数据 回调监听
 *
 */
public interface AsyncDataLoadListener<T> {
    /**
     * 数据加载回调
     *
     * @param data    参数
     * @param message 提示信息内容
     */
    public void onDataLoaded(T data, String message);
}
