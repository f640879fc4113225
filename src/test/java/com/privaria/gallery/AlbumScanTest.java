/*
 * Tests the phone album screens. JPEG and MP4 files are written under external storage, then the
 * test lets JpgAndMp4DirScannerActivity scan them while polling its ListView until the rows and
 * counts settle. row and fileCount find a folder's row by its label by inflating each adapter view
 * and reading its TextViews. The first test follows a folder tap into JpgAndMp4FileScannerActivity
 * and a file tap into VideoActivity. The second registers a DataSetObserver to see the counts
 * shown while the scan is still running.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.vpai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The phone albums: the scan groups the JPEG and MP4 files by folder, a folder opens its files, a file its viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlbumScanTest {

    @Test
    public void scanGroupsFilesByFolderAndOpensAFoldersFiles() throws Exception {
        // Initializes the app state the gallery screens need; it runs again in each test.
        GalleryTestUtil.initApp(RuntimeEnvironment.getApplication());
        File root = Environment.getExternalStorageDirectory();
        File trip = new File(root, "DCIM/Trip");
        File photo = GalleryTestUtil.write(trip, "P1.jpg", 150 * 1024);
        File video = GalleryTestUtil.write(trip, "V1.mp4", 300 * 1024);
        // A file in a second folder, so the scan should produce exactly two rows.
        GalleryTestUtil.write(new File(root, "Pictures/Other"), "P2.jpg", 150 * 1024);

        // setup runs the activity through create, start and resume. The scan results then arrive
        // over time, hence the wait.
        final JpgAndMp4DirScannerActivity albums = Robolectric.buildActivity(JpgAndMp4DirScannerActivity.class).setup().get();
        final ListView dirs = (ListView) albums.findViewById(R.id.jpg_mp4_scan_listview);
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the second row can appear before the Trip row's
                // count reaches 2.
                return dirs.getAdapter().getCount() == 2 && fileCount(dirs, "/DCIM/Trip").equals("2");
            }
        });
        assertEquals("1", fileCount(dirs, "/Pictures/Other"));

        // Clicks the Trip row at the position found by its label. The view argument may be null
        // here.
        dirs.performItemClick(null, row(dirs, "/DCIM/Trip"), 0);
        ShadowActivity.IntentForResult next = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(JpgAndMp4FileScannerActivity.class.getName(), next.intent.getComponent().getClassName());
        // The test does not rely on the order of fileList. It sorts a copy for the path checks and
        // keeps passed for looking up positions.
        ArrayList<String> passed = next.intent.getStringArrayListExtra("fileList");
        ArrayList<String> files = new ArrayList<String>(passed);
        Collections.sort(files);
        // After sorting, P1.jpg comes before V1.mp4 because both share the folder prefix.
        assertEquals(photo.getAbsolutePath(), files.get(0));
        assertEquals(video.getAbsolutePath(), files.get(1));

        // Opens the file screen with the very intent the album screen started.
        JpgAndMp4FileScannerActivity folder = Robolectric.buildActivity(JpgAndMp4FileScannerActivity.class, next.intent).setup().get();
        ListView list = (ListView) folder.findViewById(R.id.jpg_mp4_scan_listview);
        assertEquals(2, list.getAdapter().getCount());
        // The row position is the video's index in passed, so this relies on the file list showing
        // its files in the order they were passed.
        list.performItemClick(null, passed.indexOf(video.getAbsolutePath()), 0);
        Intent viewer = shadowOf(folder).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), viewer.getComponent().getClassName());
        // VideoActivity is told the file comes from a path outside the app's own folder.
        assertTrue(viewer.getBooleanExtra("isFromOtherPath", false));
        albums.finish();
    }

    /** The list is told of each file, so the row of a folder already shown counts the files found after it. */
    @Test
    public void aShownFolderRowCountsTheFilesFoundAfterIt() throws Exception {
        GalleryTestUtil.initApp(RuntimeEnvironment.getApplication());
        File walk = new File(Environment.getExternalStorageDirectory(), "DCIM/Walk");
        GalleryTestUtil.write(walk, "W1.jpg", 150 * 1024);
        GalleryTestUtil.write(walk, "W2.jpg", 150 * 1024);

        // Only create runs before the observer is registered. The observer then records the count
        // shown at each later change.
        JpgAndMp4DirScannerActivity albums = Robolectric.buildActivity(JpgAndMp4DirScannerActivity.class).create().get();
        final ListView dirs = (ListView) albums.findViewById(R.id.jpg_mp4_scan_listview);
        final List<String> shown = new ArrayList<String>();
        dirs.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Records the Walk row's count text at each change, or "" while that row is not
                // present yet.
                shown.add(fileCount(dirs, "/DCIM/Walk"));
            }
        });
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once any change showed "2", meaning that after the row appeared, a later
                // notification updated its count.
                return shown.contains("2");
            }
        });
        albums.finish();
    }

    /**
     * getView is called with a null convertView, so each call inflates a new row to read. Returns
     * -1 when no label matches.
     */
    private static int row(ListView dirs, String name) {
        ListAdapter adapter = dirs.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = (TextView) adapter.getView(i, null, dirs).findViewById(R.id.dir_item_name);
            if (label.getText().toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String fileCount(ListView dirs, String name) {
        int i = row(dirs, name);
        // Returns "" for a missing row, so callers comparing with a count keep waiting instead of
        // failing on -1.
        return i < 0 ? "" : ((TextView) dirs.getAdapter().getView(i, null, dirs).findViewById(R.id.dir_item_num)).getText().toString();
    }
}
