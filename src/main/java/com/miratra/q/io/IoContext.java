/*
 * Carries the charset used to decode text files, as ControlFile.read uses it.
 */
package com.miratra.q.io;

import java.nio.charset.Charset;

/**
 * How files are read: the charset of their text.
 */
public final class IoContext {
    private final Charset charset;

    public IoContext(Charset charset) {
        this.charset = charset;
    }

    public Charset getCharset() {
        return charset;
    }
}
