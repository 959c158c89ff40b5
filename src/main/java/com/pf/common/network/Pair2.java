/*
 * Immutable key-value pair with both parts non-null. ProgressPair pairs a download key with its
 * progress fraction, and FilePair pairs a key with its file.
 */
package com.pf.common.network;

import com.pf.common.base.Preconditions2;
import com.pf.common.network.MultipartDownloadTask.DownloadKey2;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class Pair2<K, V> {
    final K key;
    final V value;

    Pair2(K key, V value) {
        // Both parts are null-checked, so a pair built without a key or value fails at
        // construction.
        this.key = Preconditions2.checkNotNull(key);
        this.value = Preconditions2.checkNotNull(value);
    }

    public final K getKey() {
        return key;
    }

    public final V getValue() {
        return value;
    }

    public static class ProgressPair extends Pair2<DownloadKey2, Double> {
        public ProgressPair(DownloadKey2 key, Double value) {
            super(key, value);
        }

        /**
         * Unboxes the progress; for example, 0.5 at halfway and 1.0 once the download completes.
         */
        public double getDoubleValue() {
            return value.doubleValue();
        }
    }

    public static class FilePair extends Pair2<DownloadKey2, File> {
        FilePair(DownloadKey2 key, File file) {
            super(key, file);
        }

        public File getFile() {
            return value;
        }
    }
}
