/*
 * Encodes a SafeParcelable's fields in the safe-parcel layout. A writeToParcel calls
 * beginObjectHeader, writes each field with its id through a typed writer, then calls
 * finishObjectHeader with the position begin returned. Fixed-width values get a header holding
 * their size up front; all other values follow a long-form header whose size is a placeholder,
 * filled in once the data's length is known. Each begin and finish pair keeps its own start
 * position, so an object written inside a field can frame itself the same way.
 */
package com.google.android.ads.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes a SafeParcelable's fields in the layout SafeParcelReader reads: each field starts with a
 * header int of its id and size. A null value writes an empty field when writeNull is set and
 * nothing otherwise.
 */
public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    private static void writeHeader(Parcel parcel, int id, int size) {
        // 0xFFFF in the high half is the long-form marker, so a size of 0xFFFF or more goes in the
        // next int: size 70000 with id 2 writes 0xFFFF0002 and then 70000, while size 4 with id 3
        // fits one int, 0x00040003. The id must stay below 0x10000 or it spills into the size
        // bits.
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    /** Starts a field whose size is known only after it is written; returns where it starts. */
    private static int beginVariableData(Parcel parcel, int id) {
        // Always the long form, because the size is not known yet; the 0 is a placeholder.
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        // The returned position is just past the placeholder, which therefore lies 4 bytes before
        // it.
        return parcel.dataPosition();
    }

    private static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // Steps back over the placeholder, writes the data's length there, then returns to end so
        // the next write appends; with data from 108 to 140, 32 is written at 104.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel parcel) {
        return beginVariableData(parcel, SafeParcelReader.OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishVariableData(parcel, start);
    }

    private static boolean writeNullField(Parcel parcel, int id, Object value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            // True for any null, whether or not a header went out, so the caller writes no value
            // after it.
            return true;
        }
        return false;
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeShort(Parcel parcel, int id, short value) {
        writeHeader(parcel, id, 4);
        // The short is widened to an int and framed as 4 bytes; readShort truncates it back.
        parcel.writeInt(value);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntegerObject(Parcel parcel, int id, Integer value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            // value is non-null here, since writeNullField returned false, so unboxing cannot
            // fail.
            writeInt(parcel, id, value);
        }
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeDouble(Parcel parcel, int id, double value) {
        writeHeader(parcel, id, 8);
        parcel.writeDouble(value);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeString(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeStrongBinder(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            // The caller's flags are passed on to the nested object's own writeToParcel.
            value.writeToParcel(parcel, flags);
            finishVariableData(parcel, start);
        }
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeBundle(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeByteArray(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeStringArray(Parcel parcel, int id, String[] value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeStringArray(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeStringList(value);
            finishVariableData(parcel, start);
        }
    }

    public static void writeIntegerList(Parcel parcel, int id, List<Integer> value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            // Count first, then each element as an int; a null element throws NullPointerException
            // when unboxed.
            parcel.writeInt(value.size());
            for (Integer item : value) {
                parcel.writeInt(item);
            }
            finishVariableData(parcel, start);
        }
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value, int flags, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            parcel.writeTypedArray(value, flags);
            finishVariableData(parcel, start);
        }
    }

    public static <T extends Parcelable> void writeTypedList(Parcel parcel, int id, List<T> value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            // Unlike writeTypedArray, no flags are passed in here.
            parcel.writeTypedList(value);
            finishVariableData(parcel, start);
        }
    }

    /** Writes another parcel's bytes as one field. */
    public static void writeParcel(Parcel parcel, int id, Parcel value, boolean writeNull) {
        if (!writeNullField(parcel, id, value, writeNull)) {
            int start = beginVariableData(parcel, id);
            // Copies all of value's bytes from offset 0 to its dataSize, whatever its current
            // position.
            parcel.appendFrom(value, 0, value.dataSize());
            finishVariableData(parcel, start);
        }
    }

    // The shorter names the parcelables call.

    public static int a(Parcel parcel) {
        // a(Parcel) opens the object header and a(Parcel, int) closes it given the returned start,
        // while a(Parcel, int, int) writes an int field; only the argument count picks among them.
        return beginObjectHeader(parcel);
    }

    public static void a(Parcel parcel, int start) {
        finishObjectHeader(parcel, start);
    }

    public static void a(Parcel parcel, int id, boolean value) {
        writeBoolean(parcel, id, value);
    }

    public static void a(Parcel parcel, int id, int value) {
        // A short or byte passed to a widens to int and lands here, since writeShort has no alias.
        writeInt(parcel, id, value);
    }

    public static void a(Parcel parcel, int id, long value) {
        writeLong(parcel, id, value);
    }

    public static void a(Parcel parcel, int id, float value) {
        writeFloat(parcel, id, value);
    }

    public static void a(Parcel parcel, int id, double value) {
        writeDouble(parcel, id, value);
    }

    public static void a(Parcel parcel, int id, Integer value, boolean writeNull) {
        writeIntegerObject(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, String value, boolean writeNull) {
        writeString(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, IBinder value, boolean writeNull) {
        writeIBinder(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        writeParcelable(parcel, id, value, flags, writeNull);
    }

    public static void a(Parcel parcel, int id, Bundle value, boolean writeNull) {
        writeBundle(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, byte[] value, boolean writeNull) {
        writeByteArray(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, String[] value, boolean writeNull) {
        writeStringArray(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, List<Integer> value, boolean writeNull) {
        writeIntegerList(parcel, id, value, writeNull);
    }

    public static void a(Parcel parcel, int id, Parcel value, boolean writeNull) {
        writeParcel(parcel, id, value, writeNull);
    }

    public static <T extends Parcelable> void a(Parcel parcel, int id, T[] value, int flags, boolean writeNull) {
        writeTypedArray(parcel, id, value, flags, writeNull);
    }

    public static void b(Parcel parcel, int id, List<String> value, boolean writeNull) {
        // The string list and typed list use b and c instead of a, because a(Parcel, int,
        // List<String>, boolean) would have the same erasure as the List<Integer> overload of a.
        writeStringList(parcel, id, value, writeNull);
    }

    public static <T extends Parcelable> void c(Parcel parcel, int id, List<T> value, boolean writeNull) {
        writeTypedList(parcel, id, value, writeNull);
    }
}
