package com.google.android.ads.gms.internal.ads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message that keeps the fields it does not know (Z, in the order read) and writes them back
 * after its own.
 */
public abstract class zzbut<M extends zzbut<M>> extends zzbuz {
    /** The unknown fields: each one's tag and its bytes after the tag; null when there are none. */
    protected List<UnknownField> Z;

    @Override
    protected int a() {
        int size = 0;
        if (Z != null) {
            for (UnknownField field : Z) {
                size += zzbur.varintSize(field.tag) + field.bytes.length;
            }
        }
        return size;
    }

    @Override
    public void a(zzbur output) throws IOException {
        if (Z != null) {
            for (UnknownField field : Z) {
                output.writeVarint(field.tag);
                output.writeRaw(field.bytes);
            }
        }
    }

    /**
     * Keeps the field whose tag was just read; false when the tag ends a group, which ends the
     * message.
     */
    protected final boolean a(zzbuq input, int tag) throws IOException {
        int start = input.j();
        if (!input.skipField(tag)) {
            return false;
        }
        if (Z == null) {
            Z = new ArrayList<>();
        }
        Z.add(new UnknownField(tag, input.bytesBetween(start, input.j())));
        return true;
    }

    protected static final class UnknownField {
        final int tag;
        final byte[] bytes;

        UnknownField(int tag, byte[] bytes) {
            this.tag = tag;
            this.bytes = bytes;
        }
    }
}
