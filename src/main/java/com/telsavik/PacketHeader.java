/*
 * Builds and parses the 12-byte frame header: five fixed bytes, a command byte at offset 5, a
 * 16-bit payload length at offset 6 and a 32-bit socket id at offset 8, all read and written
 * through ByteUtils. The writers return the total frame size, header plus payload.
 */
package com.telsavik;

import android.util.Log;

final class PacketHeader {
    byte cmd;
    short length;
    int socketId;
    byte[] payload;

    /**
     * A header-only frame has length 0, so this returns 12.
     */
    static int writeHeader(byte[] buffer, byte cmd, int socketId) {
        return writeHeaderWithLength(buffer, cmd, socketId, 0);
    }

    static int writeHeaderWithLength(byte[] buffer, byte cmd, int socketId, int length) {
        buffer[0] = (byte) 0xAC; // magic
        buffer[1] = (byte) 0xBD; // magic
        buffer[2] = (byte) 0x83; // magic
        buffer[3] = 3;
        buffer[4] = 0;
        buffer[5] = cmd;
        ByteUtils.writeShort((short) length, buffer, 6);
        ByteUtils.writeInt(socketId, buffer, 8);
        return length + 12;
    }
    
    /**
     * The int goes at offset 12 as a 4-byte payload right after the header, so the result is 16
     * and buffer needs at least 16 bytes.
     */
    static int writeHeaderWithSocketId(byte[] buffer, byte cmd, int socketId, int magic) {
    	ByteUtils.writeInt(magic, buffer, 12);
    	return writeHeaderWithLength(buffer, cmd, socketId, 4);
    }

    static final boolean parseHeader(byte[] buffer, int offset, PacketHeader header) {
        if (buffer[offset + 0] == (byte) 0xAC && buffer[offset + 1] == (byte) 0xBD && buffer[offset + 2] == (byte) 0x83 && buffer[offset + 3] == 3 && buffer[offset + 4] == 0) {
            header.cmd = buffer[offset + 5];
            header.length = ByteUtils.readShort(buffer, offset + 6);
            if (header.length < 0 || header.length > 16 * 1024) { // max length is 16k
                Log.e("TCP2USB", "bad head size:" + header.length);
                return false;
            }
            header.socketId = ByteUtils.readInt(buffer, offset + 8);
            return true;
        }
        return false;
    }

}
