/*
 * Decides by size whether a body is gzipped and compresses it in memory.
 */
package com.zenratra.rankinglist.t;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZIP {

    /**
     * Only bodies over 4096 bytes are compressed, the same bar network.SignedRequest uses.
     */
    public static boolean hasGzip(byte[] data) {
        // Strictly greater: a 4096-byte body stays plain, a 4097-byte one is compressed.
        return data.length > 4096;
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // Closing finishes the gzip stream and writes its trailer, so the bytes are complete only
        // after this.
        gzip.close();
        return bos.toByteArray();
    }
}
