/*
 * Checks that filter values saved for an image path go to a database file inside the folder given
 * to getInstance, and that they are read back and deleted per path.
 */
package com.pelvevan.vpailib.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedFilterIsReadBackFromTheGivenFolder() throws Exception {
        File dir = new File(folder.getRoot(), "db");
        FilterData data = FilterData.getInstance(RuntimeEnvironment.getApplication(), dir.getPath());
        // Each path is saved with two values, which query returns in the same order.
        data.insert("/sdcard/a.jpg", 3, 7);
        data.insert("/sdcard/b.jpg", 1, 2);

        assertEquals(Arrays.asList(3, 7), data.query("/sdcard/a.jpg"));
        assertEquals(true, new File(dir, "720vpai_filter.db").exists());

        // Deleting one path leaves the other path's values intact, and the deleted path then
        // queries as an empty list.
        data.delete("/sdcard/a.jpg");
        assertEquals(0, data.query("/sdcard/a.jpg").size());
        assertEquals(Arrays.asList(1, 2), data.query("/sdcard/b.jpg"));
    }
}
