/*
 * GZIP-compresses straight into a ByteBuffer the caller supplies, through Jackson's
 * ByteBufferBackedOutputStream, and exposes the deflater's progress and running CRC from
 * GZIPOutputStream's protected fields.
 */
package com.lanvovel.output;

import com.fasterxml.jackson.databind.util.ByteBufferBackedOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Allows for direct NIO data write into a provided ByteBuffer.
 */
public class NfoGZIPOutputStream extends GZIPOutputStream {

    public NfoGZIPOutputStream(ByteBuffer buffer) throws IOException {
        super(new ByteBufferBackedOutputStream(buffer));
    }

    public long getBytesRead() {
        // Returns -1 once the deflater has finished, otherwise the number of uncompressed bytes
        // fed in so far.
        return !def.finished() ? def.getBytesRead() : -1;
    }

    public long getCrc() {
        return crc.getValue();
    }

    public boolean finished() {
        return def.finished();
    }
}
