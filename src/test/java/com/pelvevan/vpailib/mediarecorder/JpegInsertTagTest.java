/*
 * Checks adding and replacing the panorama XMP tag in a minimal JPEG built from HEAD and TAIL. The
 * tag goes in right after the APP0 segment, and the rest of the file stays the same byte for byte.
 * Replacing the tag keeps a single copy with the new sizes. A file that is not a JPEG, or that
 * does not exist, gets a negative code and is left unchanged.
 */
package com.pelvevan.vpailib.mediarecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JpegInsertTagTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // SOI, APP0 (JFIF), a quantization table, the scan with its data, EOI
    private static final byte[] HEAD = bytes(0xff, 0xd8, 0xff, 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0);
    private static final byte[] TAIL = bytes(0xff, 0xdb, 0, 4, 0, 7, 0xff, 0xda, 0, 4, 1, 2, 0x12, 0x34, 0xff, 0xd9);

    /**
     * Lets the tables be written as ints, since Java byte literals above 0x7f need a cast; each
     * value keeps only its low 8 bits.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void panoTagIsWrittenReplacedAndReadBack() throws Exception {
        File jpeg = folder.newFile("p.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        out.write(HEAD);
        out.write(TAIL);
        out.close();
        JpegInsertTag tag = new JpegInsertTag();

        // Replacing the tag in a file that has none yet returns -3 and writes nothing, as the
        // unchanged length shows.
        assertEquals(-3, tag.repalcePanoTag(jpeg.getPath(), 4096, 2048));
        assertEquals(HEAD.length + TAIL.length, jpeg.length());

        assertEquals(0, tag.addPanoTag(jpeg.getPath(), 4096, 2048));
        assertEquals(0, tag.repalcePanoTag(jpeg.getPath(), 1920, 960));

        byte[] data = Files.readAllBytes(jpeg.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the tag text can be searched in the
        // raw file at matching offsets.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        assertArrayEquals(HEAD, Arrays.copyOf(data, HEAD.length));
        assertArrayEquals(TAIL, Arrays.copyOfRange(data, data.length - TAIL.length, data.length));
        // The inserted segment starts right after HEAD, and the second byte of its marker is 0xe1.
        assertEquals(0xe1, data[HEAD.length + 1] & 0xff);
        assertTrue(text.contains("GPano:ProjectionType=\"equirectangular\""));
        assertTrue(text.contains("GPano:FullPanoWidthPixels=\"1920\""));
        assertTrue(text.contains("GPano:FullPanoHeightPixels=\"960\""));
        // The first and last matches are at the same place, so the replace swapped the tag instead
        // of adding a second one.
        assertEquals(text.indexOf("GPano:FullPanoWidthPixels"), text.lastIndexOf("GPano:FullPanoWidthPixels"));
    }

    @Test
    public void fileThatIsNoJpegIsLeftAlone() throws Exception {
        File f = folder.newFile("x.jpg");
        Files.write(f.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
        // Expects -2 for a file that exists but is not a JPEG, and -1 for a path with no file.
        assertEquals(-2, new JpegInsertTag().addPanoTag(f.getPath(), 10, 5));
        assertEquals(-1, new JpegInsertTag().addPanoTag(new File(folder.getRoot(), "none.jpg").getPath(), 10, 5));
        assertEquals("not a picture", new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
    }
}
