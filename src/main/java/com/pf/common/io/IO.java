/*
 * Static stream helpers for quiet closing, full channel writes, 8 KB stream copying, UTF-8 readers
 * and trailing-slash paths; the enum declares no constants, so it only holds these methods.
 */
package com.pf.common.io;

import android.text.TextUtils;

import com.pf.common.base.AppCharsets;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public enum IO {
    ;

    /**
     * Logs and returns false instead of throwing when close fails; a null stream counts as closed.
     */
    public static boolean closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (Throwable t) {
            Log.e("IO", "closeNoThrow", t);
            return false;
        }
    }

    public static boolean closeQuietly(Closeable... streams) {
        return closeAll(Arrays.asList(streams));
    }

    /**
     * Uses &= so every stream is closed even after one fails; the result is true only when all
     * succeeded.
     */
    public static boolean closeAll(Iterable<? extends Closeable> streams) {
        boolean success = true;
        for (Closeable stream : streams) {
            success &= closeQuietly(stream);
        }
        return success;
    }

    public static InputStreamReader newUtf8Reader(InputStream stream) {
        return new InputStreamReader(stream, AppCharsets.UTF_8);
    }

    public static WritableByteChannel newChannel(OutputStream out) {
        return out instanceof FileOutputStream ?
                ((FileOutputStream) out).getChannel() :
                Channels.newChannel(out);
    }

    public static int writeFully(WritableByteChannel channel, ByteBuffer src) throws IOException {
        int oldPos = src.position();
        while (src.remaining() > 0 && channel.write(src) > 0);
        if (src.remaining() > 0) {
            throw new IOException("Could not write all bytes.");
        }
        return src.position() - oldPos;
    }

    public static boolean copy(InputStream in, OutputStream out) {
        return copy(in, out, true);
    }

    /**
     * Copies until read returns -1; failures are rethrown unchecked, and with closeAtFinish both
     * streams are closed quietly even on failure.
     */
    public static boolean copy(InputStream in, OutputStream out, boolean closeAtFinish) {
        try {
            byte[] buf = new byte[8192];
            while (true) {
                int len = in.read(buf, 0, buf.length);
                if (len < 0) {
                    break;
                }
                out.write(buf, 0, len);
            }
            return true;
        } catch (Throwable t) {
            throw Exceptions.propagate(t);
        } finally {
            if (closeAtFinish) {
                closeQuietly(in, out);
            }
        }
    }


    /**
     * For example "a/b" gives "a/b/", "a/" is returned as is, and null or empty gives "".
     */
    public static String withTrailingSlash(String urlOrDirectory) {
        String url;
        if (TextUtils.isEmpty(urlOrDirectory)) {
            url = "";
        } else if (!urlOrDirectory.endsWith("/")) {
            url = urlOrDirectory + "/";
        } else {
            url = urlOrDirectory;
        }
        return url;
    }

}
