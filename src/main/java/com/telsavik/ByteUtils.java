package com.telsavik;

import android.os.ParcelFileDescriptor;

/**
 * Little-endian field access for the USB frames (the camera reads and writes its headers in this
 * order, as VPaiVTPDevice does).
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    static void writeInt(int value, byte[] b, int off) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >> 8);
        b[off + 2] = (byte) (value >> 16);
        b[off + 3] = (byte) (value >> 24);
    }

    static void writeShort(short value, byte[] b, int off) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >> 8);
    }

    static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The storage block at off is: int storage offset, int length, int checksum, then length bytes
     * of data. The checksum is the sum of the data bytes taken as unsigned.
     */
    static void updateChecksum(byte[] b, int off) {
        int length = readInt(b, off + 4);
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += b[off + 12 + i] & 0xff;
        }
        writeInt(sum, b, off + 8);
    }
}
