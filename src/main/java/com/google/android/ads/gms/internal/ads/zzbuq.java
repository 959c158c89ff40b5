package com.google.android.ads.gms.internal.ads;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Reads messages' fields from a byte array (the wire format's tags, varints and sized messages).
 */
public final class zzbuq {
    private static final int VARINT = 0;
    private static final int FIXED64 = 1;
    private static final int LENGTH_DELIMITED = 2;
    private static final int START_GROUP = 3;
    private static final int END_GROUP = 4;
    private static final int FIXED32 = 5;

    private final byte[] buffer;
    private int position;
    private int limit;

    public zzbuq(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    /** Reads the message from all the bytes. */
    public static <T extends zzbuz> T parse(T message, byte[] bytes) throws IOException {
        message.a(new zzbuq(bytes));
        return message;
    }

    /** The next field's tag, or 0 at the end. */
    public final int a() throws IOException {
        if (position == limit) {
            return 0;
        }
        int tag = readVarint();
        if (tag == 0) {
            throw new IOException("Invalid tag 0");
        }
        return tag;
    }

    /** A message field's value, merged into the message. */
    public final void a(zzbuz message) throws IOException {
        int size = readVarint();
        if (size < 0 || size > limit - position) {
            throw new IOException("Truncated message");
        }
        int outerLimit = limit;
        limit = position + size;
        message.a(this);
        if (position != limit) {
            throw new IOException("Message ended inside a field");
        }
        limit = outerLimit;
    }

    /** A field of one of the engine's own messages, read into a new one. */
    public final <T extends zzuw.Message> T a(Supplier<T> messages) throws IOException {
        int size = readVarint();
        int start = position;
        skip(size);
        T message = messages.get();
        message.bytes = bytesBetween(start, position);
        return message;
    }

    /** An int field's value. */
    public final int g() throws IOException {
        return (int) readVarint64();
    }

    /** A long field's value. */
    public final long h() throws IOException {
        return readVarint64();
    }

    /** The position in the bytes. */
    public final int j() {
        return position;
    }

    /** Goes back to a position taken with j(). */
    public final void e(int newPosition) {
        if (newPosition > limit || newPosition < 0) {
            throw new IllegalArgumentException("Position " + newPosition + " is out of bounds");
        }
        position = newPosition;
    }

    /** Skips the value of the field whose tag was just read; false for a group's end. */
    final boolean skipField(int tag) throws IOException {
        switch (tag & 7) {
            case VARINT:
                readVarint64();
                return true;
            case FIXED64:
                skip(8);
                return true;
            case LENGTH_DELIMITED:
                skip(readVarint());
                return true;
            case START_GROUP:
                int field;
                do {
                    field = a();
                } while (field != 0 && skipField(field));
                if (field != ((tag >>> 3) << 3 | END_GROUP)) {
                    throw new IOException("Group not ended");
                }
                return true;
            case END_GROUP:
                return false;
            case FIXED32:
                skip(4);
                return true;
            default:
                throw new IOException("Invalid wire type in tag " + tag);
        }
    }

    final byte[] bytesBetween(int start, int end) {
        return Arrays.copyOfRange(buffer, start, end);
    }

    private void skip(int count) throws IOException {
        if (count < 0 || count > limit - position) {
            throw new IOException("Truncated message");
        }
        position += count;
    }

    private int readVarint() throws IOException {
        return (int) readVarint64();
    }

    private long readVarint64() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (position == limit) {
                throw new IOException("Truncated message");
            }
            byte b = buffer[position++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Malformed varint");
    }
}
