/*
 * Supplies keys for MultipartDownloadTask.DownloadKey2 lookups: NULL_KEY equals only itself, and
 * StringKey instances compare by their wrapped string, so two keys built from the same text hash
 * alike and find the same map entry.
 */
package com.pf.common.network;

import com.pf.common.base.Preconditions2;

public enum DownloadKey {
    /**
     * No constants are declared; the enum only holds the shared key and the nested key class.
     */
    ;

    public static final MultipartDownloadTask.DownloadKey2 NULL_KEY = new MultipartDownloadTask.DownloadKey2() {
        private final Object identity = new Object();

        @Override
        public int hashCode() {
            return identity.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }
    };

    public static class StringKey extends MultipartDownloadTask.DownloadKey2 {
        private final String value;

        StringKey(String value) {
            this.value = Preconditions2.checkNotNull(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            // Only another StringKey with an equal string matches; a plain String never does.
            return (object instanceof StringKey) && value.equals(((StringKey) object).value);
        }

        public String getValue() {
            return value;
        }

        public static MultipartDownloadTask.DownloadKey2 of(String key) {
            return new StringKey(key);
        }
    }
}
