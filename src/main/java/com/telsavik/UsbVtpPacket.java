package com.telsavik;

final class UsbVtpPacket {
    byte flags;     //Frame flags
    byte ret;       //return code
    byte cmdId;     //command id
    int dataLen;   //the actual length of data
    short seqNo;  //sequence number
    byte[] data;  //packet buffer, header included
    boolean wholePack = false;
    int extra;    //first data byte after the header, read for certain commands only

    UsbVtpPacket(){
        data = new byte[2*1024*1024];
    }

    @Override
    public String toString() {
        String packetInfo = "";
        packetInfo += "cmdId:" + cmdId;
        packetInfo += "...flags:" + flags;
        packetInfo += "...dataLen:" + dataLen;
        packetInfo += "...seqNo:" + seqNo;
        packetInfo += "...ret:" + ret;
        return packetInfo;
    }
}
