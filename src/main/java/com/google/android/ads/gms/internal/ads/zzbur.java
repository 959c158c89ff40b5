/*
 * Encodes fields into a byte array sized in advance, in the protobuf wire layout. Each field
 * starts with a varint key (field number shifted left 3, or'd with the wire type), then a varint,
 * or a length and bytes. The b/c counts must agree byte for byte with what the writers emit,
 * because toByteArray allocates from serializedSize. A write past the array's end throws
 * IOException.
 */
package com.google.android.ads.gms.internal.ads;

import java.io.IOException;

/**
 * Writes messages' fields into a byte array (tags and varints as the wire format has them); the
 * static b/c count what a field takes.
 */
public final class zzbur {
    private static final int VARINT = 0;
    private static final int LENGTH_DELIMITED = 2;

    private final byte[] buffer;
    private int position;

    public zzbur(byte[] buffer) {
        this.buffer = buffer;
    }

    /** The message's bytes, in an array of exactly its size. */
    public static byte[] toByteArray(zzbuz message) throws IOException {
        byte[] bytes = new byte[message.serializedSize()];
        zzbur output = new zzbur(bytes);
        message.a(output);
        // Getting here means fewer bytes were written than counted, since writing more would
        // already have thrown.
        if (output.position != bytes.length) {
            throw new IllegalStateException("Message wrote " + output.position + " of " + bytes.length + " bytes");
        }
        return bytes;
    }

    /** An int field. */
    public final void a(int field, int value) throws IOException {
        writeVarint(field << 3 | VARINT);
        // A negative int is sign-extended to a 64-bit varint of ten bytes, which is why b(int,
        // int) counts 10 for it.
        writeInt(value);
    }

    /** A long field. */
    public final void a(int field, long value) throws IOException {
        writeVarint(field << 3 | VARINT);
        writeVarint64(value);
    }

    /** A message field: its size, then its fields. */
    public final void a(int field, zzbuz message) throws IOException {
        writeVarint(field << 3 | LENGTH_DELIMITED);
        // serializedSize recounts the nested message, and that count must equal what
        // message.a(this) then writes.
        writeVarint(message.serializedSize());
        message.a(this);
    }

    /** A message field of the engine's own messages: its size, then its bytes. */
    public final void a(int field, zzuw.Message message) throws IOException {
        writeVarint(field << 3 | LENGTH_DELIMITED);
        writeVarint(message.bytes.length);
        writeRaw(message.bytes);
    }

    public static int b(int field, int value) {
        // Example: field 1 with value 300 gives key 8 (1 byte) plus 300 (2 bytes), so 3 in all.
        return varintSize(field << 3) + (value >= 0 ? varintSize(value) : 10);
    }

    public static int b(int field, zzbuz message) {
        int size = message.serializedSize();
        return varintSize(field << 3) + varintSize(size) + size;
    }

    public static int c(int field, long value) {
        return varintSize(field << 3) + varint64Size(value);
    }

    private void writeInt(int value) throws IOException {
        if (value >= 0) {
            writeVarint(value);
        } else {
            writeVarint64(value);
        }
    }

    void writeVarint(int value) throws IOException {
        // Each byte takes the low 7 bits, with the high bit set while more bits remain. 300
        // becomes 0xAC then 0x02. Because >>> is used, the sign bit does not refill, so a negative
        // int stops after 5 bytes.
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    private void writeVarint64(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writeByte(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    void writeRaw(byte[] bytes) throws IOException {
        if (buffer.length - position < bytes.length) {
            throw new IOException("Out of space");
        }
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    private void writeByte(int value) throws IOException {
        if (position == buffer.length) {
            throw new IOException("Out of space");
        }
        buffer[position++] = (byte) value;
    }

    static int varintSize(int value) {
        // Each test checks for set bits above the first 7, 14, 21 or 28, so a negative value falls
        // through to 5.
        if ((value & (~0 << 7)) == 0) return 1;
        if ((value & (~0 << 14)) == 0) return 2;
        if ((value & (~0 << 21)) == 0) return 3;
        if ((value & (~0 << 28)) == 0) return 4;
        return 5;
    }

    static int varint64Size(long value) {
        int size = 1;
        // A negative long needs 10 bytes.
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
