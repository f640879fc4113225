package com.privaria.gallery;

import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvevan.vpaicloud.VPaiCloud;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.cloud.CloudConfig;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Shared steps of the gallery tests: files of a given size, waiting with the main looper running, grid clicks. */
final class GalleryTestUtil {
    private GalleryTestUtil() {
    }

    /**
     * What VPaiApplication sets up for the gallery. VPaiApplication itself is not used: it calls
     * CloudConfig.initialize for every test's application, and the second call throws.
     */
    static void initApp(Context app) {
        Config.init(app);
        try {
            CloudConfig.inst();
        } catch (RuntimeException notYet) {
            CloudConfig.initialize(app);
        }
        VPaiCloud.init(app);
        VPaiCloud.setDomain(FeatureFlags.cloudDomain, FeatureFlags.cloudAppKey);
        VPaiCloud.setServer(FeatureFlags.cloudServer);
    }

    static File write(File dir, String name, int size) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A long press on the file at position (starts selection mode and picks it). */
    static void longPress(GridView grid, int position) {
        AdapterView.OnItemLongClickListener l = grid.getOnItemLongClickListener();
        l.onItemLongClick(grid, null, position, position);
    }

    static int count(View gallery) {
        return ((GridView) gallery.findViewById(com.pelvevan.vpai.R.id.file_grid)).getAdapter().getCount();
    }
}
