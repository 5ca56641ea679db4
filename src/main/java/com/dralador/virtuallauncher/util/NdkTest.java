package com.dralador.virtuallauncher.util;

/**
 * The app's native decoder of its hidden strings; its library ships with the device build.
 */
public class NdkTest {

    static {
        System.loadLibrary("native-lib");
    }

    public static native String decrypt2(String s);
}
