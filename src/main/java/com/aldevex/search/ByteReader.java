/*
 * Assembles big-endian values byte by byte; the 24- and 32-bit reads reuse readShort for their low
 * bytes.
 */
package com.aldevex.search;

/** Big-endian unsigned numbers from the listing database's bytes. */
public class ByteReader {
    public static int readShort(byte[] data, int offset) {
        // Masking stops sign extension: the bytes 0x01, 0xFF give 511.
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    public static int readInt24(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 16 | readShort(data, offset + 1);
    }

    public static int readInt(byte[] data, int offset) {
        return readShort(data, offset) << 16 | readShort(data, offset + 2);
    }
}
