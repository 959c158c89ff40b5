/*
 * Callback for download progress, given as a fraction where 1.0 means complete.
 */
package com.pf.common.network;

public interface ProgressListener {
    void onProgress(double progress);
}
