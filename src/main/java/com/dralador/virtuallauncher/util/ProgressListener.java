package com.dralador.virtuallauncher.util;

/**
 * Download progress, called on the main thread. done is true once the whole body has been read.
 */
public interface ProgressListener {
    void onProgress(long current, long total, boolean done);
}
