/*
 * Parses USB stream reads into frames, each a 20-byte header with a fixed magic value and a
 * bounded length at offset 12, followed by the payload. feedStreamData walks each read, calling
 * createStreamPacket per frame, keepHeaderTail for a trailing header fragment and hasValidHeader
 * before trusting a header, while position fields carry a split frame across calls. Copy failures
 * are caught and logged with a numeric tag rather than thrown, and a failed shift of leftover
 * bytes calls reset, which drops all packets and pending state. Packets go to index 0 of
 * receivePacketList, and needParseStreamPacket reports when one is complete.
 */
package com.telsavik;

import android.util.Log;

import java.util.ArrayList;

class UsbVtpStreamPacketReader {
    private static UsbVtpStreamPacketReader instance;
    private boolean logEnabled = false;

    private int restN = 0;//读数据的时候设置为长度，每读一帧减去一块，直到这块完整的数据为止
    private int lessLen = 0;//最新一帧尚未读入的长度，为0表示没有不完整的数据包
    private int writeLen = 0;//最新一帧已经写入packet的长度
    private int readLen = 0;//当前在buffer中开始读的位置
    /**
     * Holds at most 19 bytes, the tail of a read too short to contain a header, for joining to the
     * next read.
     */
    private final byte[] headBuf = new byte[20];//上次读入末尾不足一个数据头的字节
    private int headLen = 0;//headBuf中保存的字节数

    //每一帧为一个packet，一次性读入多帧放在此list中
    //[0]....[1]...[2]...[3]
    ArrayList<UsbVtpPacket> receivePacketList = new ArrayList<>();

    private UsbVtpStreamPacketReader() {
    }

    static UsbVtpStreamPacketReader getInstance() {
        if (instance == null) {
            synchronized (UsbVtpStreamPacketReader.class) {
                if (instance == null) {
                    instance = new UsbVtpStreamPacketReader();
                }
            }
        }
        return instance;
    }

    //从数据头处添加一个新packet
    private void createStreamPacket(byte[] data) {
        // Reads header fields at readLen and copies as much of the frame as restN allows. For
        // example, with restN 100 and dataLen 30 the 50-byte frame fits, so restN becomes 50 and
        // readLen becomes 50. With restN 40 only 40 bytes are copied, leaving lessLen 10 and
        // writeLen 40 for the next feed.
        UsbVtpPacket packet = new UsbVtpPacket();
        receivePacketList.add(0, packet);
        packet.dataLen = ByteUtils.readInt(data, readLen + 12);
        packet.flags = data[readLen + 9];
        packet.ret = data[readLen + 10];
        packet.cmdId = data[readLen + 11];
        packet.seqNo = ByteUtils.readShort(data, readLen + 16);
        // extra is read only for cmdId 32, and only when the byte after the header lies inside
        // data.
        if (packet.cmdId == 32 && readLen + 20 < data.length) packet.extra = data[readLen + 20];
        if (restN == packet.dataLen + 20) {
            // If the copy fails it is only logged, and wholePack and the counters below are still
            // updated.
            try {
                System.arraycopy(data, readLen, packet.data, 0, restN);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(UsbVtpStreamPacketReader.class.getSimpleName(),"5."+e.toString());
            }
            packet.wholePack = true;
            restN = 0;
        } else if (packet.dataLen + 20 > restN) {
            try {
                System.arraycopy(data, readLen, packet.data, 0, restN);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(UsbVtpStreamPacketReader.class.getSimpleName(),"6."+e.toString());
            }
            packet.wholePack = false;
            lessLen = packet.dataLen + 20 - restN;
            writeLen = restN;
            restN = 0;
        } else if (restN > packet.dataLen + 20) {
            try {
                System.arraycopy(data, readLen, packet.data, 0, packet.dataLen + 20);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(UsbVtpStreamPacketReader.class.getSimpleName(),"7."+e.toString());
            }
            packet.wholePack = true;
            restN = restN - packet.dataLen - 20;//剩余未读的长度
            readLen += packet.dataLen + 20;//数据头(20)+数据区(datalen)
        }

        if (logEnabled)
            Log.d(UsbVtpStreamPacketReader.class.getSimpleName(),
                    "packet.dataLen:" + packet.dataLen + "...restN:" + restN + "...readLen:" + readLen + "...writeLen:" + writeLen + "...lessLen:" + lessLen);
    }

    void feedStreamData(byte[] buffer, int len) {
        // The saved fragment is joined only when no packet is pending, because those bytes belong
        // in front of a header, not inside an unfinished payload.
        if (headLen > 0 && lessLen == 0) {
            byte[] joined = new byte[headLen + len];
            System.arraycopy(headBuf, 0, joined, 0, headLen);
            System.arraycopy(buffer, 0, joined, headLen, len);
            buffer = joined;
            len += headLen;
            headLen = 0;
        }
        //设置将要读的点数
        restN = len;//start to read packet
        if (lessLen == 0) {//= 0表示没有剩下不完整数据
            //Reset
            lessLen = 0;
            writeLen = 0;
            readLen = 0;
            if (restN >= 20) {//读取的数据>=20，即至少一个数据头
                // The loop ends once restN reaches 0: a tail under 20 bytes goes to
                // keepHeaderTail, a frame running past the read sets restN to 0, and a bad header
                // stops parsing.
                while (restN > 0) {//此数据读完为0
                    if (restN < 20) {
                        keepHeaderTail(buffer);
                        break;
                    }
                    if (hasValidHeader(buffer) && ByteUtils.readInt(buffer, readLen) == 1447130185) {//数据MAGIC头,0~3共4字节
                        if (logEnabled)
                            Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "feedStreamData : right magic");
                        createStreamPacket(buffer);
                    } else {
                        if (logEnabled)
                            Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "feedStreamData : bad magic");
                        break;
                    }
                }
            } else {
                if (logEnabled)
                    Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), " : restN < UsbVtpPacket.HEADSIZE");
                // A read shorter than one header is kept whole for the next call.
                keepHeaderTail(buffer);
            }
        }//end of if(lessLen == 0)
        else {//此时list中已经有了不完整数据包
            if (logEnabled)
                Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "mReceiveStreamPacketList.size():" + receivePacketList.size());
            if (receivePacketList.size() > 0) {
                UsbVtpPacket packet = receivePacketList.get(0);
                //当前的数据包数据有append，if(lessLen != 0)
                if (lessLen > restN) {
                    if (logEnabled)
                        Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "1.lessLen > restN, keep write."
                                + "   writeLen:" + writeLen + "...lessLen:" + lessLen + "...restN:" + restN);
                    try {
                        System.arraycopy(buffer, 0, packet.data, writeLen, restN);//write data to packet
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(UsbVtpStreamPacketReader.class.getSimpleName(), "1." + e.toString());
                    }
                    writeLen += restN;
                    lessLen -= restN;
                }//end of if(lessLen > restN)
                else if (lessLen == restN) {
                    if (logEnabled)
                        Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "2.lessLen == restN, set isWholePack=true"
                                + ",writeLen:" + writeLen + "...lessLen:" + lessLen + "...restN:" + restN);
                    try {
                        System.arraycopy(buffer, 0, packet.data, writeLen, restN);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(UsbVtpStreamPacketReader.class.getSimpleName(), "2." + e.toString());
                    }
                    writeLen += restN;
                    lessLen -= restN;
                    packet.wholePack = true;
                } else if (lessLen < restN) {
                    if (logEnabled)
                        Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "3.lessLen < restN, then this time come more new packet needed parse."
                                + "    writeLen:" + writeLen + "...lessLen:" + lessLen + "...restN:" + restN);

                    //packet未收完的数据传入list
                    try {
                        System.arraycopy(buffer, 0, packet.data, writeLen, lessLen);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(UsbVtpStreamPacketReader.class.getSimpleName(), "3." + e.toString());
                    }

                    //on AIOBE the reader is reset
                    try {
                        // If the shift fails, reset clears the list and state and returns, so
                        // nothing from this read is parsed further.
                        System.arraycopy(buffer, lessLen, buffer, 0, restN - lessLen);             //将剩余数据移到buffer开头，以便继续解析
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(UsbVtpStreamPacketReader.class.getSimpleName(), "4." + e.toString());
                        reset();
                        return;
                    }

                    writeLen = 0;//此包写完，置0
                    // For example, with lessLen 10 and restN 60, 10 bytes finish the packet and 50
                    // are shifted to offset 0. restN becomes 50, and the recursive call parses
                    // those bytes from a fresh header.
                    restN -= lessLen;//剩余未解析的长度
                    lessLen = 0;
                    packet.wholePack = true;
                    feedStreamData(buffer, restN);//减去已读，继续解buffer
                }
            } else {
                // With no packet to append to, the pending length is cleared so the next read is
                // parsed from a header.
                lessLen = 0;
            }
        }
    }

    /**
     * Saves 1 to 19 leftover bytes when they lie within the buffer. It always zeroes restN, which
     * ends the caller's loop.
     */
    private void keepHeaderTail(byte[] buffer) {
        if (restN > 0 && restN < 20 && readLen + restN <= buffer.length) {
            System.arraycopy(buffer, readLen, headBuf, 0, restN);
            headLen = restN;
        }
        restN = 0;
    }

    /**
     * Rejects a header that would run past the buffer, or a payload length outside 0 to 2 MiB
     * minus 20, so the frame fits a packet's data array.
     */
    private boolean hasValidHeader(byte[] buffer) {
        if (readLen < 0 || readLen + 20 > buffer.length)
            return false;
        int dataLen = ByteUtils.readInt(buffer, readLen + 12);
        return dataLen >= 0 && dataLen <= 2 * 1024 * 1024 - 20;
    }

    /**
     * New packets are only created while lessLen is 0, so entries after index 0 are whole. A
     * single entry counts only once its own wholePack is set.
     */
    boolean needParseStreamPacket() {
        int size = receivePacketList.size();
        if (size > 1) {
            if (logEnabled)
                Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "needParseStreamPacket():size:" + size + "...true");
            return true;
        } else if (size == 1 && receivePacketList.get(0).wholePack) {
            if (logEnabled)
                Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "needParseStreamPacket():size:" + size + "...true");
            return true;
        } else {
            if (logEnabled)
                Log.d(UsbVtpStreamPacketReader.class.getSimpleName(), "needParseStreamPacket():size:" + size + "...false");
            return false;
        }
    }

    /**
     * restN is left alone because each feedStreamData call sets it from len before using it.
     */
    void reset() {
        receivePacketList.clear();
        headLen = 0;
        lessLen = 0;
        writeLen = 0;
        readLen = 0;
    }

}
