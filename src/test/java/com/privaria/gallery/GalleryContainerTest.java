package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.cloud.CloudConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The gallery tab: the local gallery of the app's camera folder and the cloud gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryContainerTest {
    private Activity activity;
    private GalleryContainer gallery;

    @Before
    public void setUp() {
        GalleryTestUtil.initApp(RuntimeEnvironment.getApplication());
        // signed in to the cloud, so no sign-in service is asked
        CloudConfig.curUser().userid = "user42";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void showGallery() {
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
        GalleryTestUtil.write(dir, "notes.txt", 100);
        showGallery();
        final GalleryView local = gallery.mLocalGallery;
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(local) == 2;
            }
        });
        GridView grid = (GridView) local.findViewById(R.id.file_grid);
        assertEquals(newer.getName(), ((FileInfo) grid.getAdapter().getItem(0)).name);

        // a tap opens the photo viewer on the file
        grid.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), viewer.getData().getPath());

        // the title bar's choose button, a pick, delete
        assertTrue(gallery.onOptionsItemSelected(null));
        grid.performItemClick(null, 1, 1);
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

    @Test
    public void cloudGalleryListsTheUsersUploads() throws Exception {
        File photo = GalleryTestUtil.write(activity.getCacheDir(), "P20220202_121212_c.jpg", 4096);
        final AtomicReference<String> uploaded = new AtomicReference<String>();
        Upload.UploadOption option = new Upload.UploadOption();
        option.userId = CloudConfig.curUser().userid;
        option.fileName = photo.getName();
        option.filePath = photo.getAbsolutePath();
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

        showGallery();
        gallery.showOssGallery();
        gallery.onActivate();
        final RemoteGalleryView cloud = gallery.mOssGallery;
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(cloud) == 1;
            }
        });
        GridView grid = (GridView) cloud.findViewById(R.id.file_grid);
        FileInfo file = (FileInfo) grid.getAdapter().getItem(0);
        assertEquals(photo.getName(), file.name);
        assertEquals(4096, file.lsize);
        assertEquals(1, file.fileType);
        assertEquals(View.GONE, gallery.mLocalGallery.getVisibility());
    }
}
