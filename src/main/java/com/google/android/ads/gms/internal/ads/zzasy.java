package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Carries a safe parcelable of any size beside a parcel: the sender writes its bytes (length first)
 * into a pipe on a thread of its own, and the parcel carries only the pipe's read end (field 2);
 * the receiver reads the value back once with a(creator).
 */
public final class zzasy extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzasy> CREATOR = new Parcelable.Creator<zzasy>() {
        @Override
        public zzasy createFromParcel(Parcel parcel) {
            ParcelFileDescriptor descriptor = null;
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                if (SafeParcelReader.a(header) == 2) {
                    descriptor = SafeParcelReader.a(parcel, header, ParcelFileDescriptor.CREATOR);
                } else {
                    SafeParcelReader.b(parcel, header);
                }
            }
            SafeParcelReader.B(parcel, end);
            return new zzasy(descriptor);
        }

        @Override
        public zzasy[] newArray(int size) {
            return new zzasy[size];
        }
    };

    private final SafeParcelable value;
    private ParcelFileDescriptor descriptor;

    public zzasy(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
        this.value = null;
    }

    public zzasy(SafeParcelable value) {
        this.descriptor = null;
        this.value = value;
    }

    /** The carried value, read once from the pipe; null when there is none or it cannot be read. */
    @SuppressWarnings("unchecked")
    public final <T extends SafeParcelable> T a(Parcelable.Creator<T> creator) {
        if (value != null) {
            return (T) value;
        }
        if (descriptor == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ParcelFileDescriptor.AutoCloseInputStream(descriptor))) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                return creator.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } catch (IOException e) {
            zzbbd.b("Could not read from parcel file descriptor", e);
            return null;
        } finally {
            descriptor = null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        if (value != null) {
            // Each write opens a pipe of its own; the parcel keeps its own copy of the read end,
            // so this one is closed once written.
            SafeParcelWriter.a(parcel, 2, pipe(value), flags | Parcelable.PARCELABLE_WRITE_RETURN_VALUE, false);
        } else {
            SafeParcelWriter.a(parcel, 2, descriptor, flags, false);
        }
        SafeParcelWriter.a(parcel, start);
    }

    /** The read end of a pipe that a thread fills with the value's bytes; null when none opens. */
    private static ParcelFileDescriptor pipe(SafeParcelable value) {
        Parcel parcel = Parcel.obtain();
        byte[] bytes;
        try {
            value.writeToParcel(parcel, 0);
            bytes = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        ParcelFileDescriptor[] ends;
        try {
            ends = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            zzbbd.b("Could not create a pipe for the parcel", e);
            return null;
        }
        ParcelFileDescriptor writeEnd = ends[1];
        new Thread(() -> {
            try (DataOutputStream out = new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd))) {
                out.writeInt(bytes.length);
                out.write(bytes);
            } catch (IOException e) {
                zzbbd.b("Could not write the parcel into the pipe", e);
            }
        }, "zzasy pipe").start();
        return ends[0];
    }
}
