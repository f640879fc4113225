/*
 * Splits raw USB reads into framed command packets. Each frame is a 20-byte header, checked for a
 * fixed magic value in its first four bytes and a bounded payload length at offset 12, followed by
 * that many payload bytes. feedCmdData calls createCmdPacket once per frame, and the position
 * fields plus headBuf carry progress between calls, so a frame split across reads is finished by
 * later feeds. Packets go to index 0 of receivePacketList, newest first, and needParseCmdPacket
 * reports whether a finished one is waiting. All state lives in one shared instance, so reads must
 * be fed in arrival order.
 */
package com.telsavik;

import android.util.Log;

import java.util.ArrayList;

class UsbVtpCmdPacketReader {
    private static UsbVtpCmdPacketReader instance;
    private boolean logEnabled = true;
    private int restN = 0;//读数据的时候设置为长度，每读一帧减去一块，直到这块完整的数据为止
    private int lessLen = 0;//最新一帧尚未读入的长度，为0表示没有不完整的数据包
    private int writeLen = 0;//最新一帧已经写入packet的长度
    private int readLen = 0;//当前在buffer中开始读的位置
    private byte[] headBuf = new byte[20];//上次未读完的不完整数据头
    private int headLen = 0;//headBuf中有效的长度

    //每一帧为一个packet，一次性读入多帧放在此list中
    //[0]....[1]...[2]...[3]
    ArrayList<UsbVtpPacket> receivePacketList = new ArrayList<>();

    private UsbVtpCmdPacketReader() {
    }

    static UsbVtpCmdPacketReader getInstance() {
        if (instance == null) {
            synchronized (UsbVtpCmdPacketReader.class) {
                if (instance == null) {
                    instance = new UsbVtpCmdPacketReader();
                }
            }
        }
        return instance;
    }

    //从数据头处添加一个新packet
    private void createCmdPacket(byte[] data) {
        // Reads the header at readLen, then compares restN with the frame size dataLen+20. For
        // example, with restN 100 and dataLen 30 the 50-byte frame fits, so restN becomes 50 and
        // readLen advances 50 to the next frame. With restN 40 only 40 bytes are copied, leaving
        // lessLen 10 and writeLen 40 for the next feed to append.
        UsbVtpPacket packet = new UsbVtpPacket();//刚开始为空的
        // The newest packet is inserted at index 0 because that is where the append branch of
        // feedCmdData looks for an unfinished packet.
        receivePacketList.add(0, packet);
        packet.dataLen = ByteUtils.readInt(data, readLen + 12);
        packet.flags = data[readLen + 9];
        packet.ret = data[readLen + 10];
        packet.cmdId = data[readLen + 11];
        packet.seqNo = ByteUtils.readShort(data, readLen + 16);
        if (logEnabled)
            Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), packet.toString());
        if (packet.cmdId == 34 && readLen + 20 < data.length)
            packet.extra = data[readLen + 20];

        if (restN == packet.dataLen + 20) {
            System.arraycopy(data, readLen, packet.data, 0, restN);
            packet.wholePack = true;
            restN = 0;
        } else if (packet.dataLen + 20 > restN) {
            System.arraycopy(data, readLen, packet.data, 0, restN);
            packet.wholePack = false;
            lessLen = packet.dataLen + 20 - restN;
            writeLen = restN;
            restN = 0;
        } else if (restN > packet.dataLen + 20) {
            System.arraycopy(data, readLen, packet.data, 0, packet.dataLen + 20);
            packet.wholePack = true;
            restN = restN - packet.dataLen - 20;//剩余未读的长度
            readLen += packet.dataLen + 20;//数据头(20)+数据区(datalen)
        }
        if (logEnabled)
            Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "packet.dataLen:" + packet.dataLen + "...cmdRestN:" + restN + "...cmdReadLen:" + readLen + "...cmdWriteLen:" + writeLen + "...cmdLessLen:" + lessLen);
    }

    /**
     * Bytes saved in headBuf by the previous call are joined in front so that a split header is
     * parsed whole. When lessLen is 0, parsing starts at offset 0; otherwise the read continues
     * the packet at index 0.
     */
    void feedCmdData(byte[] buffer, int len) {
        if (headLen > 0) {//把上次不完整的数据头拼到本次数据前面
            byte[] joined = new byte[headLen + len];
            System.arraycopy(headBuf, 0, joined, 0, headLen);
            System.arraycopy(buffer, 0, joined, headLen, len);
            len += headLen;
            headLen = 0;
            buffer = joined;
        }
        //设置将要读的点数
        restN = len;//start to read packet
        if (lessLen == 0) {//= 0表示没有不完整数据包在队列中
            //Reset
            lessLen = 0;
            writeLen = 0;
            readLen = 0;//start to read packet
            //新的buffer,读取开始点刷0,第0块开始读
            if (restN >= 20) {//读取的数据>=20，即至少一个数据头
                // Each pass consumes one frame. The loop stops when fewer than 20 bytes remain,
                // when a frame runs past the read, or at the first header that fails the checks,
                // and after that the rest of this read is not parsed.
                while (restN >= 20) {//剩余不足一个数据头时留到下次
                    if (hasValidHeader(buffer) && ByteUtils.readInt(buffer, readLen) == 1447130185) {//数据MAGIC头,0~3共4字节
                        if (logEnabled)
                            Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "feedCmdData : right magic" + "...cmdRestN:" + restN);
                        //解析一帧数据，restN与readLen随之更新，进入下一次循环，直到若干frame的数据读完
                        createCmdPacket(buffer);//创建新的一帧
                    } else {
                        if (logEnabled) {
                            Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "feedCmdData : bad magic");
                            Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "buffer.len:" + buffer.length + "...cmdRestN:" + restN);
                            for (int i = 0; i < 4 && i < buffer.length; i++) {
                                Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "buffer[" + i + "]" + Integer.toHexString(buffer[i]));

                            }
                        }
                        break;
                    }
                }
            } else {
                if (logEnabled) {
                    Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "feedCmdData : cmdRestN < UsbVtpPacket.HEADSIZE");
                }
            }
            // A leftover of under 20 bytes cannot be checked as a header yet, so it is kept for
            // the next read.
            if (restN > 0 && restN < 20) {//保存不完整的数据头
                System.arraycopy(buffer, readLen, headBuf, 0, restN);
                headLen = restN;
            }
        }//end of if(lessLen == 0)
        else {//此时list中已经有了不完整数据包
            if (logEnabled)
                Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "mReceiveCmdPacketList.size():" + receivePacketList.size());
            if (receivePacketList.size() > 0) {
                UsbVtpPacket packet = receivePacketList.get(0);
                //当前的数据包数据有append，if(lessLen != 0)
                if (lessLen > restN) {
                    if (logEnabled)
                        Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "1.cmdLessLen > cmdRestN, keep write."
                                + "   cmdWriteLen:" + writeLen + "...cmdLessLen:" + lessLen + "...cmdRestN:" + restN);
                    System.arraycopy(buffer, 0, packet.data, writeLen, restN);
                    writeLen += restN;
                    lessLen -= restN;
                }//end of if(lessLen > restN)
                else if (lessLen == restN) {
                    if (logEnabled)
                        Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "2.cmdLessLen == cmdRestN, set isWholePack=true"
                                + ", cmdWriteLen:" + writeLen + "...cmdLessLen:" + lessLen + "...cmdRestN:" + restN);
                    System.arraycopy(buffer, 0, packet.data, writeLen, restN);
                    writeLen += restN;
                    lessLen -= restN;
                    packet.wholePack = true;
                } else if (lessLen < restN) {
                    if (logEnabled)
                        Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "3.cmdLessLen < cmdRestN, then this time come more new packet needed parse."
                                + "    cmdWriteLen:" + writeLen + "...cmdLessLen:" + lessLen + "...cmdRestN:" + restN);
                    System.arraycopy(buffer, 0, packet.data, writeLen, lessLen);
                    int remain = restN - lessLen;
                    writeLen = 0;
                    lessLen = 0;
                    packet.wholePack = true;
                    //remove #0 into buffer head
                    System.arraycopy(buffer, restN - remain, buffer, 0, remain);             //将剩余空间移到开头
                    feedCmdData(buffer, remain);                                              //减去已读，继续解buffer
                }
            } else {
                lessLen = 0;
            }
        }
    }

    /**
     * Rejects a header that would run past the buffer, or a payload length outside 0 to 2 MiB
     * minus 20, so the frame fits a packet's 2 MiB data array.
     */
    private boolean hasValidHeader(byte[] buffer) {
        if (readLen < 0 || readLen + 20 > buffer.length)
            return false;
        int dataLen = ByteUtils.readInt(buffer, readLen + 12);
        return dataLen >= 0 && dataLen <= 2 * 1024 * 1024 - 20;
    }

    /**
     * New packets are made only while lessLen is 0, so every entry after index 0 is already whole.
     * With one entry, that entry must be whole.
     */
    boolean needParseCmdPacket() {
        int size = receivePacketList.size();
        if (size > 1) {
            if (logEnabled)
                Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "needParseCmdPacket():size:" + size + "...true");
            return true;
        } else if (size == 1 && receivePacketList.get(0).wholePack) {
            if (logEnabled)
                Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "needParseCmdPacket():size:" + size + "...true");
            return true;
        } else {
            if (logEnabled)
                Log.d(UsbVtpCmdPacketReader.class.getSimpleName(), "needParseCmdPacket():size:" + size + "...false");
            return false;
        }
    }

}
