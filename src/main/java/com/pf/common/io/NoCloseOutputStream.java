/*
 * Forwards writes and flushes to the wrapped stream but ignores close, leaving it open.
 */
package com.pf.common.io;

import java.io.OutputStream;

public class NoCloseOutputStream extends DelegatingOutputStream.Wrapper {

    public NoCloseOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public final void close() {
        // Do nothing
    }
}
