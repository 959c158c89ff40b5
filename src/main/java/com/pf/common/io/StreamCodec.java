/*
 * Wraps an output stream in another that encodes bytes written to it.
 */
package com.pf.common.io;

import java.io.OutputStream;

public interface StreamCodec {

    public OutputStream encode(OutputStream stream);
}
