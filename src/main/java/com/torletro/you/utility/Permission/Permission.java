/*
 * Enum pairing each runtime permission the app uses with its Android manifest permission string
 * and an integer flag. Each member overrides both abstract methods, so callers read the name and
 * flag straight from the constant. Every flag except NULL's is a distinct power of two, so several
 * can be OR-ed into one int mask.
 */
package com.torletro.you.utility.Permission;

import android.Manifest;

public enum Permission {
    MICROPHONE {
        @Override
        public String getManifestName() {
            return Manifest.permission.RECORD_AUDIO;
        }
        @Override
        public int getFlag() {
            return 1;
        }
    },
    READ_CONTACTS {
        @Override
        public String getManifestName() {
            return Manifest.permission.READ_CONTACTS;
        }
        @Override
        public int getFlag() {
            return 2;
        }
    },
    CAMERA {
        @Override
        public String getManifestName() {
            return Manifest.permission.CAMERA;
        }
        @Override
        public int getFlag() {
            return 4;
        }
    },
    /**
     * The flags jump from 4 to 16 here, so no member uses 8.
     */
    LOCATION {
        @Override
        public String getManifestName() {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }

        @Override
        public int getFlag() {
            return 16;
        }
    },
    STORAGE {
        @Override
        public String getManifestName() {
            // Storage maps to the write permission only.
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        @Override
        public int getFlag() {
            return 32;
        }
    },
    GET_ACCOUNTS{
        @Override
        public String getManifestName() {
            return Manifest.permission.GET_ACCOUNTS;
        }

        @Override
        public int getFlag() {
            return 64;
        }
    },
    SMS{
        @Override
        public String getManifestName() {
            return Manifest.permission.RECEIVE_SMS;
        }

        @Override
        public int getFlag() {
            return 128;
        }
    },
    /**
     * Placeholder member with an empty manifest name and flag -1, which, unlike every other flag,
     * is not a power of two.
     */
    NULL {
        @Override
        public String getManifestName() {
            return "";
        }
        @Override
        public int getFlag() {
            return -1;
        }
    };
    
    public abstract String getManifestName();
    public abstract int getFlag();
}
