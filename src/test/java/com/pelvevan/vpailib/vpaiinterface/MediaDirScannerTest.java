/*
 * Writes a mix of files into one folder under external storage, runs the media scan for JPEG and
 * MP4, and checks that only the large JPEG and the MP4 are reported, in one folder. The scan
 * answers on another thread, so found files go into a synchronized list and the test waits on a
 * latch released by onScanFinished.
 */
package com.pelvevan.vpailib.vpaiinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaDirScannerTest {

    private static File write(File dir, String name, int size) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void scanFindsLargeJpegAndMp4FilesAndSkipsTheRest() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        // Also accepts a folder that already exists.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The upper-case extension must still match as a JPEG.
        File photo = write(dir, "P1.JPG", 150 * 1024);
        File video = write(dir, "V1.mp4", 300 * 1024);
        // At 10 KiB this JPEG is too small to be reported, unlike the 150 KiB photo.
        write(dir, "small.jpg", 10 * 1024);
        // These two are the size of a reported file but are neither JPEG nor MP4, so the scan
        // skips them by type.
        write(dir, "notes.txt", 200 * 1024);
        write(dir, "song.mp3", 200 * 1024);

        final List<String> files = Collections.synchronizedList(new ArrayList<String>());
        final int[] folders = new int[1];
        final CountDownLatch finished = new CountDownLatch(1);
        MediaDirScanner.Callback cb = new MediaDirScanner.Callback() {
            @Override public void onScanStart() { }
            @Override public void onScanFinished() { finished.countDown(); }
            @Override public void onNewMediaFolder() { folders[0]++; }
            @Override public void onNewMediaFile(String filePath, int type) { files.add(type + " " + filePath); }
        };
        MediaDirScanner.startMediaDirScanReq(cb,
                MediaDirScanner.IMAGE_JPEG_TYPE | MediaDirScanner.VIDEO_MP4_TYPE);
        // Waits at most 10 s for onScanFinished; after that, the callback's writes are visible on
        // this thread.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        MediaDirScanner.onDestroy();

        // Sorting fixes the order, since the scan may report files in any order.
        Collections.sort(files);
        assertEquals(1, folders[0]);
        assertEquals(2, files.size());
        assertEquals(MediaDirScanner.IMAGE_JPEG_TYPE + " " + photo.getPath(), files.get(0));
        assertEquals(MediaDirScanner.VIDEO_MP4_TYPE + " " + video.getPath(), files.get(1));
    }
}
