/*
 * Forwards every OutputStream call unchanged to the stream that delegate() returns, which
 * subclasses supply; Wrapper fixes that stream at construction, and subclasses can override single
 * calls such as close.
 */
package com.pf.common.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DelegatingOutputStream extends OutputStream {
    /**
     * Called anew on every operation, so each call goes to whatever stream it returns at that
     * moment.
     */
    protected abstract OutputStream delegate();

    @Override
    public void close() throws IOException {
        delegate().close();
    }

    @Override
    public void flush() throws IOException {
        delegate().flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        delegate().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate().write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        delegate().write(b);
    }


    public static class Wrapper extends DelegatingOutputStream {
        private final OutputStream stream;

        public Wrapper(OutputStream stream) {
            this.stream = stream;
        }

        @Override
        protected OutputStream delegate() {
            return stream;
        }
    }
}
