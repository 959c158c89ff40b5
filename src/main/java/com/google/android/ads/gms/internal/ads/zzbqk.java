package com.google.android.ads.gms.internal.ads;

/**
 * Counts what the engine's own messages (zzuw) take as fields of another message.
 */
public final class zzbqk {
    private zzbqk() {
    }

    /** A message field: tag, size and the message's bytes. */
    public static int c(int field, zzuw.Message message) {
        int size = message.bytes.length;
        return zzbur.varintSize(field << 3) + zzbur.varintSize(size) + size;
    }
}
