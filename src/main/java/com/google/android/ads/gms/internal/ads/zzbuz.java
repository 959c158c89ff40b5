package com.google.android.ads.gms.internal.ads;

import java.io.IOException;

/**
 * A message of the ads engine's compact wire format (fields as tag, then varint or length and
 * bytes). a() counts the bytes that a(zzbur) writes; a(zzbuq) reads fields until the end.
 */
public abstract class zzbuz {
    /** The size a() counted last; -1 until it is counted. */
    protected volatile int aa = -1;

    /** The bytes this message takes when written, counted now and kept in aa. */
    public final int serializedSize() {
        int size = a();
        aa = size;
        return size;
    }

    protected int a() {
        return 0;
    }

    public void a(zzbur output) throws IOException {
    }

    public abstract zzbuz a(zzbuq input) throws IOException;
}
