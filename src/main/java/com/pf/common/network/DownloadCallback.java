/*
 * Lifecycle hooks that a multipart download reports to its caller: start, success, failure, pause,
 * resume, cancel and done. NONE ignores every event, and the builders in this package use it when
 * no callback is set.
 */
package com.pf.common.network;

import com.pf.common.downloader.MultiPartTaskManager;

public interface DownloadCallback {

    void onStart();

    void onSuccess(MultiPartTaskManager.DownloadResult result);

    void onFailure(Throwable t);

    void onPause();

    void onResume();

    void onCancel();

    void onDone();

    DownloadCallback NONE = new DownloadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(MultiPartTaskManager.DownloadResult result) {
        }

        @Override
        public void onFailure(Throwable t) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDone() {
        }
    };
}
