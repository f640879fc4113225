/*
 * Builds camera frames by hand, feeds them to the command and stream packet readers, and checks
 * what VtpProxy passes on to a Recorder listener. The cases are a whole command reply, a stream
 * packet split over two reads, and two packets where a cut falls inside the second header. drain
 * hands each complete queued packet to VtpProxy.onPacket. Every test gets the readers and the
 * proxy through getInstance and first sets a fresh Recorder as listener, so only that test's
 * callbacks are counted.
 */
package com.telsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VtpPacketReaderTest {

    /** A frame as the camera sends it: 20-byte little-endian header, then the data. */
    static byte[] frame(int cmd, int ret, int seq, byte[] data) {
        // The result goes in byte 10, the command in byte 11, the data length at 12 and the
        // sequence at 16; all other header bytes after the leading int stay zero. With 40 data
        // bytes the frame is 60 bytes long.
        byte[] b = new byte[20 + data.length];
        ByteUtils.writeInt(1447130185, b, 0);
        b[10] = (byte) ret;
        b[11] = (byte) cmd;
        ByteUtils.writeInt(data.length, b, 12);
        ByteUtils.writeShort((short) seq, b, 16);
        System.arraycopy(data, 0, b, 20, data.length);
        return b;
    }

    static class Recorder implements VtpProxy.VtpListener {
        final List<Object[]> replies = new ArrayList<>();
        final List<byte[]> stream = new ArrayList<>();

        public void onCommandReplyListen(int command, int result, byte[] replybuf) {
            replies.add(new Object[]{command, result, replybuf});
        }

        public void onUpdateProgressListen(int percent, boolean done) {
        }

        public void onVtpStreamListen(byte[] data, int type) {
            stream.add(data);
        }
    }

    /** What UsbHostTransfer does with each complete packet: hand it to the command sink. */
    private static void drain(List<UsbVtpPacket> list, VtpProxy sink) {
        // Walks backwards so that remove(i) does not shift entries not yet visited; incomplete
        // packets stay queued for the next read.
        for (int i = list.size() - 1; i >= 0; --i) {
            if (list.get(i).wholePack) {
                sink.onPacket(list.remove(i));
            }
        }
    }

    @Test
    public void commandReplyReachesTheListener() {
        Recorder rec = new Recorder();
        VtpProxy proxy = VtpProxy.getInstance();
        proxy.setListener(rec);
        UsbVtpCmdPacketReader reader = UsbVtpCmdPacketReader.getInstance();
        byte[] sysinfo = new byte[40];
        System.arraycopy("00000105".getBytes(), 0, sysinfo, 32, 8);
        // Padded to 16384 bytes like a full read buffer while only 60 bytes (20 header plus 40
        // data) are passed as valid, so the reader must go by the count, not the array length.
        byte[] buf = Arrays.copyOf(frame(1, 0, 7, sysinfo), 16384);

        reader.feedCmdData(buf, 60);
        assertTrue(reader.needParseCmdPacket());
        drain(reader.receivePacketList, proxy);

        assertEquals(1, rec.replies.size());
        assertEquals(1, rec.replies.get(0)[0]);
        assertEquals(0, rec.replies.get(0)[1]);
        // The version text was placed at data offset 32; the test expects the reply buffer to hold
        // the whole frame, so it is found at 20 + 32 = 52.
        assertEquals("00000105", new String((byte[]) rec.replies.get(0)[2], 52, 8));
    }

    @Test
    public void streamPacketSplitAcrossTwoReadsIsJoined() {
        Recorder rec = new Recorder();
        VtpProxy proxy = VtpProxy.getInstance();
        proxy.setListener(rec);
        UsbVtpStreamPacketReader reader = UsbVtpStreamPacketReader.getInstance();
        byte[] h264 = new byte[3000];
        // Each byte takes the value i mod 256, so any shifted or lost byte breaks the array
        // comparison.
        for (int i = 0; i < h264.length; i++) {
            h264[i] = (byte) i;
        }
        // The 12 bytes ahead of the video are expected to be stripped: the listener must get only
        // the 3000 bytes. The whole frame is 20 + 3012 = 3032 bytes, fed as 1000 and then 2032.
        byte[] data = new byte[12 + h264.length];
        System.arraycopy(h264, 0, data, 12, h264.length);
        byte[] whole = frame(32, 2, 1, data);

        reader.feedStreamData(Arrays.copyOfRange(whole, 0, 1000), 1000);
        assertFalse(reader.needParseStreamPacket());
        reader.feedStreamData(Arrays.copyOfRange(whole, 1000, whole.length), whole.length - 1000);
        assertTrue(reader.needParseStreamPacket());
        drain(reader.receivePacketList, proxy);

        assertEquals(1, rec.stream.size());
        assertArrayEquals(h264, rec.stream.get(0));
    }

    @Test
    public void aHeaderSplitAcrossTwoReadsIsJoined() {
        Recorder rec = new Recorder();
        VtpProxy proxy = VtpProxy.getInstance();
        proxy.setListener(rec);
        UsbVtpStreamPacketReader reader = UsbVtpStreamPacketReader.getInstance();
        // Frames of 132 and 232 bytes; the cut at 142 leaves the first 10 bytes of the second
        // header in the first read.
        byte[] first = frame(32, 2, 1, new byte[12 + 100]);
        byte[] second = frame(32, 2, 2, new byte[12 + 200]);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        int cut = first.length + 10;

        reader.feedStreamData(Arrays.copyOfRange(both, 0, cut), cut);
        reader.feedStreamData(Arrays.copyOfRange(both, cut, both.length), both.length - cut);
        drain(reader.receivePacketList, proxy);

        assertEquals(2, rec.stream.size());
        // The second packet carries 212 data bytes, and 212 minus the 12 stripped bytes leaves
        // 200.
        assertEquals(200, rec.stream.get(1).length);
    }
}
