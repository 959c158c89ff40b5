/*
 * Decodes the safe-parcel layout field by field. validateObjectHeader checks the object's header
 * and returns where the object ends; the caller then reads each field's header with readHeader,
 * picks a typed reader by getFieldId or passes the field to skipUnknownField, and finally hands
 * the end position to ensureAtEnd. Each typed reader first takes the field's size through readSize
 * and either checks it or uses it to land on the field's end. Failures surface as ParseException,
 * which is unchecked.
 */
package com.google.android.ads.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads what SafeParcelWriter wrote: an object header, then fields, each with a header int that
 * holds the field id (low 16 bits) and its size (high 16 bits, or 0xFFFF and the size in the
 * next int). A field of an unknown id is skipped by its size, so older and newer layouts read
 * each other.
 */
public final class SafeParcelReader {
    /**
     * The id that marks an object header rather than a field; SafeParcelWriter writes it through
     * beginObjectHeader, so both sides depend on this one constant.
     */
    static final int OBJECT_HEADER = 0x4F45;

    private SafeParcelReader() {
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            // Appending the current position and total size shows how far reading had got when it
            // failed.
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    public static int readSize(Parcel parcel, int header) {
        // Short form: the size sits in the high half, so 0x00040003 gives size 4 with no further
        // read. Long form: a high half of 0xFFFF means the size is the next int, and this call
        // moves the position past it, so it must run once per header and before the field's data
        // is read.
        return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >> 16) & 0xFFFF : parcel.readInt();
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Works for both header forms, since readSize has already consumed a long-form size int
        // before the jump.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Reads the object header; returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        int size = readSize(parcel, header);
        // The start is taken after readSize, so in the long form it lies past the size int, the
        // same position beginObjectHeader returns on the writing side.
        int start = parcel.dataPosition();
        if (getFieldId(header) != OBJECT_HEADER) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        // end < start catches a size so large that the sum wrapped past the int range; end beyond
        // dataSize catches a size claiming more bytes than the parcel holds.
        if (end < start || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end, parcel);
        }
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = readSize(parcel, header);
        // Every fixed-width reader comes through here, so a field whose size differs from its
        // type's width, such as an 8-byte long read with readInt, fails instead of being misread.
        if (size != expected) {
            throw new ParseException("Expected size " + expected + " got " + size
                    + " (0x" + Integer.toHexString(size) + ")", parcel);
        }
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        // Any nonzero int reads as true; the writer stores 1 or 0.
        return parcel.readInt() != 0;
    }

    public static short readShort(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        // The value travels as a full int; the cast keeps only its low 16 bits.
        return (short) parcel.readInt();
    }

    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    /** An Integer that may have been written as null. */
    public static Integer readIntegerObject(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Size 0 is the empty field a writer emits for null when writeNull is set.
        if (size == 0) {
            return null;
        }
        if (size != 4) {
            throw new ParseException("Expected size 4 got " + size, parcel);
        }
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static float readFloat(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readFloat();
    }

    public static double readDouble(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readDouble();
    }

    /** Runs read at the field's start and moves past the field; null for an empty field. */
    private interface Read<T> {
        T from(Parcel parcel);
    }

    private static <T> T readField(Parcel parcel, int header, Read<T> read) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = read.from(parcel);
        // Jumping to start + size instead of staying where read stopped lands on the field's end
        // even when read consumed fewer bytes than the field holds, such as data a newer layout
        // appended.
        parcel.setDataPosition(start + size);
        return value;
    }

    public static String createString(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::readString);
    }

    public static IBinder readIBinder(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::readStrongBinder);
    }

    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return readField(parcel, header, creator::createFromParcel);
    }

    public static Bundle createBundle(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::readBundle);
    }

    public static byte[] createByteArray(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::createByteArray);
    }

    public static String[] createStringArray(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::createStringArray);
    }

    public static ArrayList<String> createStringList(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::createStringArrayList);
    }

    public static ArrayList<Integer> createIntegerList(Parcel parcel, int header) {
        return readField(parcel, header, p -> {
            // The count comes first, as writeIntegerList writes it; a negative count makes the
            // ArrayList constructor throw IllegalArgumentException.
            int count = p.readInt();
            ArrayList<Integer> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                list.add(p.readInt());
            }
            return list;
        });
    }

    public static <T> T[] createTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return readField(parcel, header, p -> p.createTypedArray(creator));
    }

    public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return readField(parcel, header, p -> p.createTypedArrayList(creator));
    }

    /** The field's bytes as a parcel of their own. */
    public static Parcel createParcel(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // The copy is a new parcel from Parcel.obtain that the caller then owns; the source parcel
        // is only moved to the field's end.
        Parcel copy = Parcel.obtain();
        copy.appendFrom(parcel, start, size);
        parcel.setDataPosition(start + size);
        return copy;
    }

    // The shorter names the creators call.

    public static int a(Parcel parcel) {
        // The aliases below only forward. a(Parcel) and a(int) differ by parameter type, and
        // B(Parcel, int) checks the object's end while b(Parcel, int) skips a field, so those two
        // differ only in case; c with two arguments reads a boolean, c with a creator a typed
        // list.
        return readHeader(parcel);
    }

    public static int a(int header) {
        return getFieldId(header);
    }

    public static int b(Parcel parcel) {
        return validateObjectHeader(parcel);
    }

    public static void b(Parcel parcel, int header) {
        skipUnknownField(parcel, header);
    }

    public static void B(Parcel parcel, int end) {
        ensureAtEnd(parcel, end);
    }

    public static boolean c(Parcel parcel, int header) {
        return readBoolean(parcel, header);
    }

    public static int e(Parcel parcel, int header) {
        return readInt(parcel, header);
    }

    public static Integer f(Parcel parcel, int header) {
        return readIntegerObject(parcel, header);
    }

    public static long g(Parcel parcel, int header) {
        return readLong(parcel, header);
    }

    public static float i(Parcel parcel, int header) {
        return readFloat(parcel, header);
    }

    public static String l(Parcel parcel, int header) {
        return createString(parcel, header);
    }

    public static IBinder m(Parcel parcel, int header) {
        return readIBinder(parcel, header);
    }

    public static Bundle n(Parcel parcel, int header) {
        return createBundle(parcel, header);
    }

    public static byte[] o(Parcel parcel, int header) {
        return createByteArray(parcel, header);
    }

    public static String[] w(Parcel parcel, int header) {
        return createStringArray(parcel, header);
    }

    public static ArrayList<Integer> x(Parcel parcel, int header) {
        return createIntegerList(parcel, header);
    }

    public static ArrayList<String> y(Parcel parcel, int header) {
        return createStringList(parcel, header);
    }

    public static Parcel z(Parcel parcel, int header) {
        return createParcel(parcel, header);
    }

    public static <T extends Parcelable> T a(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return createParcelable(parcel, header, creator);
    }

    public static <T> T[] b(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return createTypedArray(parcel, header, creator);
    }

    public static <T> ArrayList<T> c(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return createTypedList(parcel, header, creator);
    }
}
