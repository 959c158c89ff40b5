/*
 * Singleton StreamCodec that wraps an output stream in GZIP compression; the GZIPOutputStream
 * constructor's checked IOException is rethrown through Exceptions.propagate, so encode needs no
 * throws clause.
 */
package com.pf.common.io;

import com.pf.common.utility.Exceptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public enum GZIPStreamCodec implements StreamCodec {
    INSTANCE ;

    @Override
    public OutputStream encode(OutputStream stream) {
        try {
            return new GZIPOutputStream(stream);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public String toString() {
        return "GZIPStreamCodec";
    }
}
