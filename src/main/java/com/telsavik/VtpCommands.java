package com.telsavik;

import java.io.File;

/**
 * Builds VTP command frames: a 20-byte header (int magic, flags at 9, ret at 10, command id at 11,
 * int data length at 12, short sequence number at 16) followed by the data. Each builder fills the
 * buffer and returns the frame size.
 */
final class VtpCommands {
    static final int MAGIC = 1447130185;
    static final int HEADER_SIZE = 20;

    private static short sequence = 0;

    private VtpCommands() {
    }

    private static synchronized int header(byte[] buf, int cmdId, int dataLen) {
        for (int i = 0; i < HEADER_SIZE; i++) {
            buf[i] = 0;
        }
        ByteUtils.writeInt(MAGIC, buf, 0);
        buf[11] = (byte) cmdId;
        ByteUtils.writeInt(dataLen, buf, 12);
        ByteUtils.writeShort(++sequence, buf, 16);
        return HEADER_SIZE + dataLen;
    }

    static int buildGetSysInfo(byte[] buf) {
        return header(buf, 1, 0);
    }

    static int buildReboot(byte[] buf, byte mode) {
        buf[HEADER_SIZE] = mode;
        return header(buf, 2, 1);
    }

    /** The data is the firmware size; a missing file gives no frame. */
    static int buildOtaSetup(File firmware, byte[] buf) {
        if (firmware == null || !firmware.isFile()) {
            return 0;
        }
        ByteUtils.writeInt((int) firmware.length(), buf, HEADER_SIZE);
        return header(buf, 16, 4);
    }

    /** The caller copies length bytes of firmware to offset 20. */
    static int buildOtaUpdate(byte[] buf, int length) {
        return header(buf, 17, length);
    }

    static int buildStartStreaming(byte[] buf) {
        return header(buf, 33, 0);
    }

    static int buildSnapshot(byte[] buf) {
        return header(buf, 34, 0);
    }

    static int buildStopStreaming(byte[] buf) {
        return header(buf, 36, 0);
    }

    static int buildGetVideoEnc(byte[] buf) {
        return header(buf, 48, 0);
    }

    static int buildSetVideoEnc(byte[] buf, short width, short height, byte quality) {
        ByteUtils.writeShort(width, buf, HEADER_SIZE);
        ByteUtils.writeShort(height, buf, HEADER_SIZE + 2);
        buf[HEADER_SIZE + 4] = quality;
        return header(buf, 54, 5);
    }

    /** The data is the variable's name, zero-terminated. */
    static int buildReadUboot(byte[] buf, String name) {
        byte[] bytes = name.getBytes();
        System.arraycopy(bytes, 0, buf, HEADER_SIZE, bytes.length);
        buf[HEADER_SIZE + bytes.length] = 0;
        return header(buf, 112, bytes.length + 1);
    }

    static int buildSuspend(byte[] buf) {
        return header(buf, 114, 0);
    }

    static int buildResume(byte[] buf) {
        return header(buf, 115, 0);
    }

    /**
     * A 12-byte storage block at 20 (storage offset, length, checksum) then the data at 32, which
     * the caller copies in before ByteUtils.updateChecksum.
     */
    static int buildWriteStorage(byte[] buf, byte[] data, int length, int storageOffset) {
        ByteUtils.writeInt(storageOffset, buf, HEADER_SIZE);
        ByteUtils.writeInt(length, buf, HEADER_SIZE + 4);
        ByteUtils.writeInt(0, buf, HEADER_SIZE + 8);
        return header(buf, 18, 12 + length);
    }
}
