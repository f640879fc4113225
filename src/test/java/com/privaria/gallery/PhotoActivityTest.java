/*
 * Exercises PhotoActivity under Robolectric: viewing a local JPEG, switching projection and VR,
 * saving a Beauty filter, deleting, and downloading from a StandInCamera server. setUp writes a
 * 64×32 JPEG into Config.cameraDirectory before each test. openLocal starts the activity on it,
 * passing its folder, name and size as extras. tearDown destroys whichever controller a test
 * stored and then resets StartApp. Steps that need the rendered photo must come after showSurface.
 * Waits go through StartApp.waitFor with a 10 s limit.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.StartApp;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.device.VPaiDevice;
import com.privaria.vpaiphoto.VPaiPhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The 360 photo viewer with a local JPEG and with a photo on the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    private File photo;
    /**
     * Set by openLocal or by the download test. tearDown winds it down only when a test actually
     * built an activity.
     */
    private ActivityController<PhotoActivity> controller;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Config.cameraDirectory);
        photo = new File(dir, "P20240101_120000_1.jpg");
        writeJpeg(photo);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs after every test, whether or not an activity was built.
        StartApp.reset();
    }

    private static void writeJpeg(File f) throws Exception {
        // A solid 64×32 bitmap compressed at quality 90 gives a small, decodable JPEG for both the
        // viewer and the filter code.
        Bitmap bm = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(200, 80, 40));
        FileOutputStream out = new FileOutputStream(f);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private PhotoActivity openLocal() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PhotoActivity.class);
        intent.setData(Uri.fromFile(photo));
        // The activity gets the folder and the file name as separate extras, plus the byte length,
        // alongside the file Uri.
        intent.putExtra(PhotoActivity.KEY_PHOTO_PATH, photo.getParent());
        intent.putExtra(PhotoActivity.KEY_PHOTO_CURRENT, photo.getName());
        intent.putExtra(PhotoActivity.KEY_FILE_SIZE, photo.length());
        controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        return controller.get();
    }

    /** Hands the player a surface as the window would, so the render thread loads the photo. */
    private static SphericalMediaPlayer showSurface(PhotoActivity activity) {
        VPaiPhotoView view = (VPaiPhotoView) activity.findViewById(R.id.photo_view_layout);
        SphericalMediaPlayer player = view.getMediaPlayer();
        // The listener is called directly because no window will ever create the texture. The
        // player is told the surface is 1024×512.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1024, 512);
        return player;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        StartApp.waitFor(done, 10000);
    }

    @Test
    public void opensLocalPhotoAndSwitchesProjectionAndVr() throws Exception {
        // Fixing projection 0 and request code 101 first means the later values 1, 102 and back to
        // 101 come from the clicks, not from state left by an earlier test.
        Config.getInstance().setPanoramaMode(0);
        Config.getInstance().setRequestCode(101);
        PhotoActivity activity = openLocal();
        SphericalMediaPlayer player = showSurface(activity);

        // the projection button opens the switcher; its third item is the asteroid (projection 1)
        activity.findViewById(R.id.displaymode_panorama).performClick();
        activity.findViewById(R.id.widget_mode_asteroid).performClick();
        assertEquals(1, Config.getInstance().getPanoramaMode());
        assertEquals(1, player.getProjectionMode());

        // VR is recorded in two places: Config's request code and the player's display mode must
        // both become 102. The VR button must also report itself as selected.
        activity.findViewById(R.id.displaymode_vr).performClick();
        assertEquals(102, Config.getInstance().getRequestCode());
        assertEquals(102, player.getDisplayMode());
        assertTrue(activity.findViewById(R.id.displaymode_vr).isSelected());

        // back leaves VR first and keeps the screen open
        activity.onBackPressed();
        assertEquals(101, player.getDisplayMode());
        assertFalse(activity.isFinishing());
    }

    /** Under native graphics, as the start command runs: Beauty shows its levels; the picked one is saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void beautySaveKeepsOriginalBackupAndFilterRow() throws Exception {
        // The bytes are read before any filtering, so the backup's length can be compared with the
        // untouched original.
        final byte[] before = Files.readAllBytes(photo.toPath());
        final PhotoActivity activity = openLocal();
        showSurface(activity);
        final View save = activity.findViewById(R.id.save);

        activity.findViewById(R.id.id_player_filter).performClick();
        // Item 3 of the filter panel must bring up beauty_picker. The AdapterView overload below
        // then picks level 4 inside it.
        activity.onItemClick((View) null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.beauty_picker).getVisibility());
        activity.onItemClick(null, null, 4, 4);
        // waits until the filtered picture is shown, then saves it
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        save.performClick();

        final File backup = new File(photo.getPath() + ".original");
        // Saving completes in the background. The test is done once the .original backup exists
        // and Save reports clickable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backup.exists() && save.isClickable();
            }
        });
        assertEquals(before.length, backup.length());
        FilterData data = FilterData.getInstance(activity, Config.storageRootDirectory);
        // The FilterData row is keyed by the backup's path, not the photo's, and holds the chosen
        // pair: item 3, then level 4.
        assertEquals(Arrays.asList(3, 4), data.query(backup.getPath()));
    }

    @Test
    public void deleteRemovesPhotoBackupAndFilterRow() throws Exception {
        File backup = new File(photo.getPath() + ".original");
        // Recreates what an earlier save leaves behind: a .original copy and a FilterData row
        // keyed by its path with the values 2 and -1.
        Files.copy(photo.toPath(), backup.toPath());
        PhotoActivity activity = openLocal();
        FilterData data = FilterData.getInstance(activity, Config.storageRootDirectory);
        data.insert(backup.getPath(), 2, -1);

        activity.findViewById(R.id.id_delete).performClick();
        // Deletion asks for confirmation in an AlertDialog. The positive button confirms, and
        // draining the looper lets the deletion and the finish run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(photo.exists());
        assertFalse(backup.exists());
        assertTrue(data.query(backup.getPath()).isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void downloadsCameraPhotoFromStandInCamera() throws Exception {
        // Points VPaiDevice at the loopback address StandInCamera listens on. The finally block
        // clears the property so it cannot leak into later tests.
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        File cameraDir = Files.createTempDirectory("camera").toFile();
        final File onCamera = new File(cameraDir, "P20240102_080000_7.jpg");
        writeJpeg(onCamera);
        StandInCamera camera = new StandInCamera(cameraDir, "127.0.0.2");
        camera.start();
        try {
            // ShadowStatFs arguments are total, free and available blocks, so a free-space query
            // on the camera directory returns 1000000, 900000 and 900000 rather than zeros.
            ShadowStatFs.registerStats(Config.cameraDirectory, 1000000, 900000, 900000);
            // Removes the file setUp wrote, so only the downloaded copy is new in the camera
            // folder.
            photo.delete();
            String url = "http://127.0.0.2:8721/DCIM/" + onCamera.getName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PhotoActivity.class);
            intent.setData(Uri.parse(url));
            // KEY_REMOTE marks the photo as living on the camera. The URL names the file under the
            // server's DCIM path.
            intent.putExtra(PhotoActivity.KEY_REMOTE, true);
            intent.putExtra(PhotoActivity.KEY_URL_STRING, url);
            intent.putExtra(PhotoActivity.KEY_PHOTO_CURRENT, onCamera.getName());
            intent.putExtra(PhotoActivity.KEY_FILE_SIZE, onCamera.length());
            controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();

            controller.get().findViewById(R.id.id_download).performClick();
            final File local = new File(Config.cameraDirectory, onCamera.getName());
            // Matching length only shows the copy is complete. The byte comparison afterwards
            // checks its content.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return local.length() == onCamera.length();
                }
            });
            assertArrayEquals(Files.readAllBytes(onCamera.toPath()), Files.readAllBytes(local.toPath()));
        } finally {
            camera.stop();
            System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
        }
    }
}
