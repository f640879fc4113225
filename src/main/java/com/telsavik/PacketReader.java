/*
 * Collects bulk-read bytes in a 32 KB buffer and cuts framed packets out of them. append copies
 * data in at the write index. extractPacket scans from the start for a valid header, dropping one
 * byte at a time when none matches. It copies a complete frame's payload into header.payload and
 * moves the leftover bytes back to index 0. Callers call extractPacket until it returns false,
 * then append more.
 */
package com.telsavik;

import android.util.Log;

class PacketReader {
    private final byte[] buffer;
    /**
     * Number of bytes held in buffer; inside extractPacket it counts the bytes from off onward,
     * because each skipped byte decrements it.
     */
    private int wIndex;

    public PacketReader() {
        super();
        buffer = new byte[32 * 1024];
    }

    void append(byte[] data, int len) {
        if (wIndex + len >= buffer.length) {
            Log.e("TCP2USB", "reader buf overflow:" + wIndex + ",len=" + len);
            // On overflow, writing restarts at index 12 and the first 12 bytes stay in place.
            wIndex = 12;
        }
        System.arraycopy(data, 0, buffer, wIndex, len);
        wIndex += len;
    }

    boolean extractPacket(boolean sync, PacketHeader header) {
        int off = 0;
        // a header takes 12 bytes
        while (wIndex >= 12) {
            if (PacketHeader.parseHeader(buffer, off, header)) {
                // While syncing, a header passes only with cmd 1 or 2 and socket id 0x27AFE2D8.
                // Any other valid header is skipped one byte at a time, the same way as garbage.
                if (sync && !(header.cmd == 1 || header.cmd == 2)) {
                    if (off == 0) {
                        Log.d("TCP2USB", "Not snoop packet:" + header.cmd + ",off=" + off + "/size=" + wIndex);
                    }
                    off++;
                    wIndex--;
                } else if (sync && header.socketId != 0x27AFE2D8) {
                    if (off == 0) {
                        Log.d("TCP2USB", "Not snoop socketid:" + header.socketId + ",off=" + off + "/size=" + wIndex);
                    }

                    off++;
                    wIndex--;
                } else {
                    final int packLen = 12 + header.length;
                    // Example: a length of 100 needs 112 bytes; with 50 held the scan stops, and
                    // the bytes are moved to index 0 below to wait for more data.
                    if (wIndex < packLen) {
                        Log.w("TCP2USB", "Not Enough Data Left, needed:" + packLen + ",Left:" + wIndex);
                        break;
                    } else {
                        // Map the payload to the struct.
                        System.arraycopy(buffer, off + 12, header.payload, 0, header.length);
                        wIndex -= packLen;
                        off += packLen;
                        // Return success.
                        if (off > 0 && wIndex > 0) {
                            System.arraycopy(buffer, off, buffer, 0, wIndex);
                        }
                        return true;
                    }
                }
            } else {
                if (off == 0) {
                    Log.e("TCP2USB", "loop unmatch magic:" + buffer[off] + "," + off);
                }
                off++;
                wIndex--;
            }
        }
        // Moves whatever remains to the front so the next append continues after it; when wIndex
        // is under 12, those are the partial header bytes.
        if (off > 0 && wIndex > 0) {
            System.arraycopy(buffer, off, buffer, 0, wIndex);
        }
        return false;
    }
}
