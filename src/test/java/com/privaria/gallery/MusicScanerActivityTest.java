/*
 * Checks that MusicScanerActivity lists an MP3 from the external Music folder and returns the
 * picked file to its caller. The test writes a 200 KiB file and registers its media info with
 * ShadowMediaPlayer. It then starts the activity and polls until the scan fills the list. OK is
 * pressed twice: once with nothing picked, and once after the row is picked. The result intent
 * must carry the file's Uri.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.pelvevan.vpai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class MusicScanerActivityTest {

    @Test
    public void aPickedMusicFileComesBackToTheCaller() throws Exception {
        // The runner's plain Application does none of the app's own setup, so Config is
        // initialised by hand before anything reads it.
        com.privaria.Config.init(org.robolectric.RuntimeEnvironment.getApplication());
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File song = new File(dir, "song.mp3");
        FileOutputStream out = new FileOutputStream(song);
        out.write(new byte[200 * 1024]);
        out.close();
        // Gives ShadowMediaPlayer media info for exactly this path: a 30000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));

        ActivityController<MusicScanerActivity> controller =
                Robolectric.buildActivity(MusicScanerActivity.class).setup();
        MusicScanerActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.music_scan_listview);
        // The list fills asynchronously. The loop sleeps 25 ms and drains the main looper up to
        // 200 times, about 5 s, until the adapter has a row. The next line fails if the loop ran
        // out first.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        // nothing chosen yet: OK keeps the screen open
        activity.findViewById(R.id.music_scan_ok).performClick();
        assertTrue(!activity.isFinishing());

        // Picking row 0 is what makes the second OK finish the screen with RESULT_OK and the
        // song's file Uri as data.
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.music_scan_ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals(Uri.fromFile(song), data.getData());
        controller.pause().stop().destroy();
    }
}
