package com.dranolor.support.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement (stubs/) of the outside support library's stream helpers.
 */
public abstract class FileIOOpt {
    /**
     * Copies the stream and returns the number of bytes copied.
     */
    public static long writeInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static InputStream castObjectToInputStream(Object obj) {
        if (obj instanceof InputStream) {
            return (InputStream) obj;
        }
        if (obj instanceof ByteArrayOutputStream) {
            return new ByteArrayInputStream(((ByteArrayOutputStream) obj).toByteArray());
        }
        return obj instanceof byte[] ? new ByteArrayInputStream((byte[]) obj) : null;
    }
}
