/*
 * Keeps a process-wide registry from download keys to running download units, with every map
 * access made under the enum instance's lock. start registers a unit and attaches a callback to
 * its result future whose cleanup removes the entry once that future settles, and getUnit reads
 * the current entry.
 */
package com.pf.common.network;

import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public enum DownloadUnitHolder {
    INSTANCE;

    private final Map<MultipartDownloadTask.DownloadKey2, Download> downloadUnits = new HashMap<>();

    public synchronized void start(final MultipartDownloadTask.DownloadKey2 key, final BaseDownload unit) {
        checkKey(key);
        Preconditions2.checkNotNull(unit);
        // Replaces any unit already under this key; when the older unit later finishes, its
        // cleanup finds a different unit in the map and leaves the newer entry in place.
        downloadUnits.put(key, unit);
        FutureUtils.attachOn(unit.getResultFuture(), new DefaultFutureCallback<File>() {
            @Override
            public void onSuccess(File file) {
                handleFile(file);
            }

            @Override
            public void onFailure(Throwable exception) {

            }

            @Override
            public void cleanup() {
                synchronized (DownloadUnitHolder.this) {
                    if (downloadUnits.get(key) == unit) {
                        removeUnit(key);
                    }
                }
            }

            public void handleFile(File file) {
            }
        }, CallingThread.ANY);
    }

    synchronized Download getUnit(MultipartDownloadTask.DownloadKey2 key) {
        Preconditions2.checkNotNull(key);
        return downloadUnits.get(key);
    }

    private synchronized void removeUnit(MultipartDownloadTask.DownloadKey2 key) {
        downloadUnits.remove(key);
    }

    private void checkKey(MultipartDownloadTask.DownloadKey2 key) {
        Preconditions2.checkNotNull(key);
        // NULL_KEY equals only itself, so a unit stored under it could never be found again, and
        // start rejects it.
        if(key == DownloadKey.NULL_KEY) {
            throw new IllegalArgumentException("Don't use NULL key in holder");
        }
    }
}
