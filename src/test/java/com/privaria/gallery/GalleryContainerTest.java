/*
 * Tests the gallery tab's GalleryContainer. The local test hosts the container in a plain Activity
 * and builds it through showGallery. The cloud test first uploads a file to StandInServers, then
 * launches the app's main screen through StartApp and switches the tab to the cloud side. Grids
 * fill asynchronously, so counts are polled with GalleryTestUtil.waitFor. tearDown shuts the main
 * screen down and resets StartApp only when it was launched, and always stops the servers.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.cloud.CloudConfig;
import com.privaria.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The gallery tab: the local gallery of the app's camera folder and the cloud gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryContainerTest {
    private Activity activity;
    private GalleryContainer gallery;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        GalleryTestUtil.initApp(RuntimeEnvironment.getApplication());
        // signed in to the cloud, so no sign-in service is asked
        CloudConfig.curUser().userid = "user42";
        // The resumed activity only serves as the context and content holder for the container in
        // the local test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // The lifecycle is run down in order before StartApp.reset, so the next test starts a
            // fresh main screen.
            main.pause().stop().destroy();
            StartApp.reset();
        }
        StandInServers.stop();
    }

    private static void deleteFromViewer(Activity viewer, final String toast) throws Exception {
        // Clears earlier toasts so that an old message cannot satisfy the wait.
        ShadowToast.reset();
        viewer.findViewById(R.id.vpai_video_id_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void showGallery() {
        // initView, initData and showLocalGallery run in this order before the container becomes
        // the content view.
        gallery = new GalleryContainer(activity);
        gallery.initView();
        gallery.initData();
        gallery.showLocalGallery();
        activity.setContentView(gallery);
    }

    @Test
    public void listsTheCameraFolderNewestFirstAndDeletesASelectedFile() throws Exception {
        File dir = new File(com.privaria.Config.cameraDirectory);
        File older = GalleryTestUtil.write(dir, "P20200101_101010_a.jpg", 2000);
        File newer = GalleryTestUtil.write(dir, "V20210101_101010_b.mp4", 3000);
        // A non-media file that must not be listed, so the grid is expected to hold 2 items.
        GalleryTestUtil.write(dir, "notes.txt", 100);
        showGallery();
        final GalleryView local = gallery.mLocalGallery;
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(local) == 2;
            }
        });
        GridView grid = (GridView) local.findViewById(R.id.file_grid);
        // Position 0 holds the newer video and position 1 the older photo; the taps below rely on
        // this.
        assertEquals(newer.getName(), ((FileInfo) grid.getAdapter().getItem(0)).name);

        // a tap opens the photo viewer on the file
        grid.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), viewer.getData().getPath());

        // the title bar's choose button, a pick, delete
        assertTrue(gallery.onOptionsItemSelected(null));
        grid.performItemClick(null, 1, 1);
        // The file is gone as soon as the click returns, and selection mode ends. The grid's count
        // is updated later, hence the wait.
        local.findViewById(R.id.file_grid_delete).performClick();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertFalse(local.isInSelectionMode());
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(local) == 1;
            }
        });
    }

    /**
     * Runs with VPaiApplication as the application, unlike the other test, because the app's own
     * main screen is launched.
     */
    @Test
    @Config(application = VPaiApplication.class)
    public void cloudGalleryListsTheUsersUploadsAndTheViewerDownloadsAndDeletesThem() throws Exception {
        StandInServers.start();
        // 4096 bytes, the size the cloud grid and the download are checked against below.
        final File video = GalleryTestUtil.write(activity.getCacheDir(), "V20220202_121212_c.mp4", 4096);
        final AtomicReference<String> uploaded = new AtomicReference<String>();
        Upload.UploadOption option = new Upload.UploadOption();
        option.userId = CloudConfig.curUser().userid;
        option.fileName = video.getName();
        option.filePath = video.getAbsolutePath();
        // Uploads into the signed-in user's folder. On failure the callback sets "failed", so the
        // wait ends either way and the next assert tells the cases apart.
        new Upload(activity, option).start(new Upload.UploadCallback() {
            public void onSuccess(String filePath, String ossFile, String endpoint, String bucket) {
                uploaded.set(ossFile);
            }

            public void onFailure(String filePath) {
                uploaded.set("failed");
            }

            public void onProgress(long currentSize, long totalSize) {
            }
        });
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return uploaded.get() != null;
            }
        });
        assertFalse("failed".equals(uploaded.get()));

        // the app's own main screen: the gallery tab, its cloud side
        main = StartApp.launch();
        // settle gives the main screen time to run its startup before the tab click and again
        // after it.
        StartApp.settle(1000);
        main.get().findViewById(R.id.my_gallery).performClick();
        StartApp.settle(500);
        ((RadioGroup) main.get().getActionBar().getCustomView().findViewById(R.id.gallery_tab))
                .check(R.id.gallery_oss);
        // The private vPaiMainView field is read by reflection to reach the container the main
        // screen built.
        gallery = ((VPaiMainView) ReflectionHelpers.getField(main.get(), "vPaiMainView")).mGallery;
        final RemoteGalleryView cloud = gallery.mOssGallery;
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(cloud) == 1;
            }
        });
        GridView grid = (GridView) cloud.findViewById(R.id.file_grid);
        FileInfo file = (FileInfo) grid.getAdapter().getItem(0);
        assertEquals(video.getName(), file.name);
        assertEquals(4096, file.lsize);
        assertEquals(2, file.fileType);
        // With the cloud side checked, the local gallery is hidden.
        assertEquals(View.GONE, gallery.mLocalGallery.getVisibility());

        // the video viewer downloads the file from the cloud server into the camera folder
        grid.performItemClick(null, 0, 0);
        final Activity viewer = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        new File(com.privaria.Config.cameraDirectory).mkdirs();
        // Registers block counts for the camera folder so StatFs reports free space there during
        // the download.
        ShadowStatFs.registerStats(com.privaria.Config.cameraDirectory, 1000000, 900000, 900000);
        viewer.findViewById(R.id.vpai_video_id_download).performClick();
        final File local = new File(com.privaria.Config.cameraDirectory, video.getName());
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the downloaded file has all 4096 bytes.
                return local.length() == 4096;
            }
        });

        // a delete that the cloud refuses (the file is not there) keeps the viewer and the grid
        File stored = new File(VPaiCloud.getStorageDir(), "user42/" + video.getName());
        File away = new File(stored.getPath() + ".away");
        // Moving the stored file aside makes the cloud refuse the delete. It is moved back before
        // the real delete.
        assertTrue(stored.renameTo(away));
        deleteFromViewer(viewer, "Delete failed");
        assertFalse(viewer.isFinishing());
        assertEquals(1, GalleryTestUtil.count(cloud));

        // delete removes it from the cloud, closes the viewer and leaves the cloud grid
        assertTrue(away.renameTo(stored));
        deleteFromViewer(viewer, "Deleted");
        assertTrue(viewer.isFinishing());
        assertFalse(stored.exists());
        assertEquals(0, GalleryTestUtil.count(cloud));
        // Config keeps the first test's camera folder for the next test
        local.delete();
    }
}
