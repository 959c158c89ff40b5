/*
 * Holds sixteen optional fields, each null until set, and turns them into and out of a tagged
 * binary form through three overrides that must agree. The writer hands each non-null field to
 * output with its field number (5 to 20). The size method adds one term for each non-null field.
 * The reader loop maps each incoming tag back to the same field. A field added to one of the three
 * needs the same number in the other two, and null means absent rather than zero.
 */
package com.google.android.ads.gms.internal.ads;

import java.io.IOException;

public final class zzvr extends zzbut<zzvr> {
    /**
     * Shared empty array built once by b(). It is volatile so that a thread seeing it non-null
     * also sees it fully constructed.
     */
    private static volatile zzvr[] a;
    private zzuw.zzr b = null;
    private zzuw.zzt c = null;
    private zzuw.zzu d = null;
    private zzuw.zzv e = null;
    private zzuw.zzp f = null;
    private zzuw.zzs g = null;
    private zzvs h = null;
    private Integer i = null;
    private Integer j = null;
    private zzuw.zzn k = null;
    private Integer l = null;
    private Integer m = null;
    private Integer n = null;
    private Integer o = null;
    private Integer p = null;
    private Long q = null;

    /**
     * Checks a twice, outside and then inside the lock on zzbux.b. Only the first callers pay for
     * synchronization, and only one array is ever stored.
     */
    public static zzvr[] b() {
        if (a == null) {
            synchronized (zzbux.b) {
                if (a == null) {
                    a = new zzvr[0];
                }
            }
        }

        return a;
    }

    public zzvr() {
        this.Z = null;
        this.aa = -1;
    }

    @Override
    public final void a(zzbur output) throws IOException {
        if (this.b != null) {
            output.a(5, this.b);
        }

        if (this.c != null) {
            output.a(6, this.c);
        }

        if (this.d != null) {
            output.a(7, this.d);
        }

        if (this.e != null) {
            output.a(8, this.e);
        }

        if (this.f != null) {
            output.a(9, this.f);
        }

        if (this.g != null) {
            output.a(10, this.g);
        }

        if (this.h != null) {
            output.a(11, this.h);
        }

        if (this.i != null) {
            output.a(12, this.i.intValue());
        }

        if (this.j != null) {
            output.a(13, this.j.intValue());
        }

        if (this.k != null) {
            output.a(14, this.k);
        }

        if (this.l != null) {
            output.a(15, this.l.intValue());
        }

        if (this.m != null) {
            output.a(16, this.m.intValue());
        }

        if (this.n != null) {
            output.a(17, this.n.intValue());
        }

        if (this.o != null) {
            output.a(18, this.o.intValue());
        }

        if (this.p != null) {
            output.a(19, this.p.intValue());
        }

        if (this.q != null) {
            output.a(20, this.q.longValue());
        }

        // Runs after all sixteen fields, so anything the base class adds follows field 20.
        super.a(output);
    }

    @Override
    protected final int a() {
        // Starts from the base size and adds one term per non-null field. It uses the same null
        // checks as the writer, so each term lines up with one field that a(zzbur) emits.
        int size = super.a();
        if (this.b != null) {
            size += zzbqk.c(5, this.b);
        }

        if (this.c != null) {
            size += zzbqk.c(6, this.c);
        }

        if (this.d != null) {
            size += zzbqk.c(7, this.d);
        }

        if (this.e != null) {
            size += zzbqk.c(8, this.e);
        }

        if (this.f != null) {
            size += zzbqk.c(9, this.f);
        }

        if (this.g != null) {
            size += zzbqk.c(10, this.g);
        }

        if (this.h != null) {
            size += zzbur.b(11, this.h);
        }

        if (this.i != null) {
            size += zzbur.b(12, this.i.intValue());
        }

        if (this.j != null) {
            size += zzbur.b(13, this.j.intValue());
        }

        if (this.k != null) {
            size += zzbqk.c(14, this.k);
        }

        if (this.l != null) {
            size += zzbur.b(15, this.l.intValue());
        }

        if (this.m != null) {
            size += zzbur.b(16, this.m.intValue());
        }

        if (this.n != null) {
            size += zzbur.b(17, this.n.intValue());
        }

        if (this.o != null) {
            size += zzbur.b(18, this.o.intValue());
        }

        if (this.p != null) {
            size += zzbur.b(19, this.p.intValue());
        }

        if (this.q != null) {
            // q is the only long field, so it alone goes through zzbur.c. Changing its type means
            // changing this call, the writer and the reader together.
            size += zzbur.c(20, this.q.longValue());
        }

        return size;
    }

    @Override
    public final zzbuz a(zzbuq input) throws IOException {
        int tag;
        while (true) {
            // Each case value is the field number times 8 plus a type code: 42 = 5*8+2 for the
            // nested field b, 96 = 12*8+0 for the integer i, and 160 = 20*8+0 for the long q.
            tag = input.a();
            switch (tag) {
                case 0:
                    // Tag 0 ends the loop and returns this message with whatever fields were read
                    // so far.
                    return this;
                case 42:
                    // A repeated tag replaces b with the newly read value, so the last occurrence
                    // wins; every case except 90 behaves this way.
                    this.b = input.a(zzuw.zzr.a());
                    continue;
                case 50:
                    this.c = input.a(zzuw.zzt.a());
                    continue;
                case 58:
                    this.d = input.a(zzuw.zzu.a());
                    continue;
                case 66:
                    this.e = input.a(zzuw.zzv.a());
                    continue;
                case 74:
                    this.f = input.a(zzuw.zzp.a());
                    continue;
                case 82:
                    this.g = input.a(zzuw.zzs.a());
                    continue;
                case 90:
                    // h is created once and then filled in place, so a second tag 90 adds to the
                    // fields already read instead of discarding them.
                    if (this.h == null) {
                        this.h = new zzvs();
                    }

                    input.a(this.h);
                    continue;
                case 96:
                    this.i = input.g();
                    continue;
                case 104:
                    this.j = input.g();
                    continue;
                case 114:
                    this.k = input.a(zzuw.zzn.a());
                    continue;
                case 120:
                    this.l = input.g();
                    continue;
                case 128:
                    this.m = input.g();
                    continue;
                case 136:
                    this.n = input.g();
                    continue;
                case 144:
                    this.o = input.g();
                    continue;
                case 152:
                    this.p = input.g();
                    continue;
                case 160:
                    this.q = input.h();
                    continue;
                default:
                    // Any other tag goes to the base class. When that returns false, reading stops
                    // and this message is returned as it stands.
                    if (!super.a(input, tag)) {
                        return this;
                    }
            }
        }
    }
}
