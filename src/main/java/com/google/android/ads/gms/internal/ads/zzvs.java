/*
 * Holds four optional fields numbered 1 to 4, kept in step across the writer, the size method and
 * the reader in the same way as zzvr. Field b is written as the int from b.a(), and on read it is
 * accepted only for the values 0, 1 and 1000. Field a is merged in place, like zzvr.h.
 */
package com.google.android.ads.gms.internal.ads;

import java.io.IOException;

public final class zzvs extends zzbut<zzvs> {
    private zzvq a = null;
    private zzvc b = null;
    private zzuw.zzq c = null;
    private zzuw.zzn d = null;

    public zzvs() {
        this.Z = null;
        this.aa = -1;
    }

    @Override
    public final void a(zzbur output) throws IOException {
        if (this.a != null) {
            output.a(1, this.a);
        }

        if (this.b != null) {
            output.a(2, this.b.a());
        }

        if (this.c != null) {
            output.a(3, this.c);
        }

        if (this.d != null) {
            output.a(4, this.d);
        }

        super.a(output);
    }

    @Override
    protected final int a() {
        int size = super.a();
        if (this.a != null) {
            size += zzbur.b(1, this.a);
        }

        if (this.b != null) {
            size += zzbur.b(2, this.b.a());
        }

        if (this.c != null) {
            size += zzbqk.c(3, this.c);
        }

        if (this.d != null) {
            size += zzbqk.c(4, this.d);
        }

        return size;
    }

    @Override
    public final zzbuz a(zzbuq input) throws IOException {
        while (true) {
            // Tags follow the field-number-times-8 scheme: 10 is field 1, 16 is field 2, 26 is
            // field 3 and 34 is field 4.
            int tag = input.a();
            if (tag == 0) {
                return this;
            }

            if (tag == 10) {
                if (this.a == null) {
                    this.a = new zzvq();
                }

                input.a(this.a);
            } else if (tag != 16) {
                if (tag == 26) {
                    this.c = input.a(zzuw.zzq.a());
                } else if (tag == 34) {
                    this.d = input.a(zzuw.zzn.a());
                } else if (!super.a(input, tag)) {
                    return this;
                }
            } else {
                // The position is captured before the int is consumed so that the default branch
                // can step back to it.
                int position = input.j();
                int value = input.g();

                switch (value) {
                    case 0:
                    case 1:
                    case 1000:
                        this.b = zzvc.a(value);
                        break;
                    default:
                        // Unrecognized values are re-read and kept as unknown field data.
                        input.e(position);
                        this.a(input, tag);
                }
            }
        }
    }
}
