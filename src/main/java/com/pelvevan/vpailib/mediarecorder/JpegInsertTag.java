/*
 * Rewrites a JPEG file in memory. It reads the file whole and walks the marker segments up to the
 * scan data, dropping each XMP APP1 segment that mentions GPano. It writes one new GPano XMP
 * segment after the leading APP0 and non-XMP APP1 segments, copies the rest, and writes the result
 * back to the same path. addPanoTag and repalcePanoTag share this walk and differ only in whether
 * a file with no panorama metadata is rewritten. Rejections return before writing, so -2, -3 and
 * read failures leave the file unchanged.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the panorama metadata of a JPEG file: an XMP APP1 segment with the GPano properties of a
 * full equirectangular picture of the given size, which 360 viewers read.
 * Results: 0 done, -1 the file can't be read or written, -2 not a JPEG, -3 (replace only) the file
 * holds no panorama metadata.
 */
public class JpegInsertTag {
    private static final String TAG = "Vpai_JpegInsertTag";
    /**
     * The XMP APP1 identifier, including its terminating zero byte. A segment counts as XMP only
     * when its payload starts with exactly these bytes.
     */
    private static final String XMP_NS = "http://ns.adobe.com/xap/1.0/\0";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Adds the panorama metadata, in place of any there is. */
    public int addPanoTag(String path, int width, int height) {
        return write(path, width, height, false);
    }

    /** Rewrites the panorama metadata with this size; -3 when the file has none. */
    public int repalcePanoTag(String path, int width, int height) {
        return write(path, width, height, true);
    }

    private int write(String path, int width, int height, boolean replaceOnly) {
        byte[] jpeg;
        try {
            jpeg = readFile(new File(path));
        } catch (IOException e) {
            Log.e(TAG, "read " + path, e);
            return -1;
        }
        // Requires at least four bytes and the start-of-image marker FF D8 at the front.
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return -2;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + 1024);
        // The two start-of-image bytes are copied first, and pos then points at the first segment
        // marker.
        out.write(jpeg, 0, 2);
        boolean found = false;
        boolean inserted = false;
        int pos = 2;
        // walk the segments before the image data: keep APP0 (JFIF) and EXIF first, drop the
        // old panorama XMP, put the new one before the first other segment
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
            // Each step needs four bytes (the marker and its length) starting with FF. Anything
            // else ends the walk, and the remaining bytes are copied as they are.
            int marker = jpeg[pos + 1] & 0xff;
            // Start-of-scan (DA) or end-of-image (D9) ends the walk with pos on that marker, and
            // it is copied together with the tail.
            if (marker == 0xda || marker == 0xd9) {
                break;
            }
            // A big-endian length that counts its own two bytes but not the marker. For example,
            // bytes 00 10 give 16, so the segment spans 18 bytes from pos and the next one starts
            // at pos + 18.
            int length = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
            // A length under 2, or one running past the end of the data, rejects the file before
            // anything is written.
            if (length < 2 || pos + 2 + length > jpeg.length) {
                return -2;
            }
            boolean xmp = marker == 0xe1 && startsWith(jpeg, pos + 4, XMP_NS);
            // Only XMP whose text contains GPano: is dropped, and every such segment is dropped.
            // XMP without it is kept.
            if (xmp && new String(jpeg, pos + 4, length - 2, UTF8).contains("GPano:")) {
                found = true;
            } else {
                // The new segment goes before the first segment that is neither APP0 nor a non-XMP
                // APP1 such as EXIF. A kept XMP segment without GPano therefore ends up after it.
                if (!inserted && marker != 0xe0 && !(marker == 0xe1 && !xmp)) {
                    writeXmp(out, width, height);
                    inserted = true;
                }
                out.write(jpeg, pos, 2 + length);
            }
            pos += 2 + length;
        }
        // Returning here, before the write, means repalcePanoTag never adds metadata to a file
        // that had none.
        if (replaceOnly && !found) {
            return -3;
        }
        // When the walk ends with no other segment seen, for example with only APP0 and EXIF
        // before the scan data, the new segment goes right after them.
        if (!inserted) {
            writeXmp(out, width, height);
        }
        // Copies from the marker where the walk stopped to the end of the data, including the scan
        // data.
        out.write(jpeg, pos, jpeg.length - pos);
        try {
            // Opening the path truncates the original file before the new bytes are written.
            OutputStream os = new FileOutputStream(path);
            try {
                out.writeTo(os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + path, e);
            return -1;
        }
        return 0;
    }

    private static void writeXmp(ByteArrayOutputStream out, int width, int height) {
        // The cropped and full sizes are equal and both offsets are 0, which describes an
        // uncropped picture. Width and height are written as decimal text without checks.
        String xml = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:UsePanoramaViewer=\"True\""
                + " GPano:ProjectionType=\"equirectangular\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + width + "\""
                + " GPano:CroppedAreaImageHeightPixels=\"" + height + "\""
                + " GPano:FullPanoWidthPixels=\"" + width + "\""
                + " GPano:FullPanoHeightPixels=\"" + height + "\""
                + " GPano:CroppedAreaLeftPixels=\"0\""
                + " GPano:CroppedAreaTopPixels=\"0\"/>"
                + "</rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
        byte[] ns = XMP_NS.getBytes(UTF8);
        byte[] body = xml.getBytes(UTF8);
        // The length field counts its own two bytes, the identifier and the XML, but not the FF E1
        // marker.
        int length = 2 + ns.length + body.length;
        out.write(0xff);
        out.write(0xe1);
        // Written high byte first, the same way the walk reads lengths.
        out.write(length >> 8);
        out.write(length & 0xff);
        out.write(ns, 0, ns.length);
        out.write(body, 0, body.length);
    }

    private static boolean startsWith(byte[] data, int offset, String prefix) {
        byte[] p = prefix.getBytes(UTF8);
        // Returns false when the prefix would run past the end of the data; otherwise the bytes
        // are compared one by one.
        if (offset + p.length > data.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (data[offset + i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The file size only sets the initial capacity. Reading goes on until read returns no
            // more bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 16));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
