package com.google.android.ads.gms.internal.ads;

import java.io.IOException;

/**
 * The message in zzvs field 1. Its fields are named in no file here, so it keeps every field it
 * reads as it came and writes it back unchanged.
 */
public final class zzvq extends zzbut<zzvq> {
    public zzvq() {
        this.Z = null;
        this.aa = -1;
    }

    @Override
    public final zzbuz a(zzbuq input) throws IOException {
        while (true) {
            int tag = input.a();
            if (tag == 0 || !super.a(input, tag)) {
                return this;
            }
        }
    }
}
