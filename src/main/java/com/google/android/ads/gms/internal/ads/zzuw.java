package com.google.android.ads.gms.internal.ads;

import java.util.function.Supplier;

/**
 * The ads engine's own messages that zzvr and zzvs carry (written through zzbqk, not as zzbuz
 * messages). Their fields are named in no file here, so each keeps the bytes it was read from and
 * writes them back unchanged; a() gives the maker that a reader fills.
 */
public final class zzuw {
    private zzuw() {
    }

    /** A message kept as its bytes. */
    public abstract static class Message {
        byte[] bytes = new byte[0];
    }

    public static final class zzn extends Message {
        public static Supplier<zzn> a() {
            return zzn::new;
        }
    }

    public static final class zzp extends Message {
        public static Supplier<zzp> a() {
            return zzp::new;
        }
    }

    public static final class zzq extends Message {
        public static Supplier<zzq> a() {
            return zzq::new;
        }
    }

    public static final class zzr extends Message {
        public static Supplier<zzr> a() {
            return zzr::new;
        }
    }

    public static final class zzs extends Message {
        public static Supplier<zzs> a() {
            return zzs::new;
        }
    }

    public static final class zzt extends Message {
        public static Supplier<zzt> a() {
            return zzt::new;
        }
    }

    public static final class zzu extends Message {
        public static Supplier<zzu> a() {
            return zzu::new;
        }
    }

    public static final class zzv extends Message {
        public static Supplier<zzv> a() {
            return zzv::new;
        }
    }
}
