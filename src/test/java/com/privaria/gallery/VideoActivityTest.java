/*
 * Drives VideoActivity under Robolectric against a local MP4 whose playback ShadowMediaPlayer
 * simulates. The test registers a 60 s media info for both the Uri and the path forms of the file,
 * then launches the activity with a FileInfo and the Uri. It hands the video view's player a
 * surface and waits for the seek bar to learn the duration. It then toggles play and pause through
 * the play button and seeks through the view's seek bar callbacks, each time reading the android
 * MediaPlayer out of the view by reflection.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.vpaiphoto.VPaiVideoView;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The 360 video screen playing a local MP4: prepare, duration, pause, play, seek.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @After
    public void tearDown() {
        // Runs after every test, passed or failed.
        StartApp.reset();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Delegates the polling to StartApp.waitFor, passing 10000 as its limit, so every wait in
        // this class shares one bound.
        StartApp.waitFor(done, 10000);
    }

    @Test
    public void playsPausesAndSeeksLocalVideo() throws Exception {
        File dir = new File(Config.cameraDirectory);
        File video = new File(dir, "V20240101_120000_1.mp4");
        // The file only has to exist with a nonzero length for fileInfo.lsize; the duration the
        // player reports comes from the media info registered below, not from these bytes.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Uri uri = Uri.fromFile(video);
        // 60000 ms of duration and 0 ms of preparation delay, so prepare completes at once; 60000
        // ms is what shows as 01:00 below.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Registered under both data source forms, because ShadowMediaPlayer looks up media info
        // by the exact data source the player was given and the player may be handed either the
        // Uri or the plain path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), info);

        FileInfo fileInfo = new FileInfo();
        fileInfo.fileType = 2;
        fileInfo.path = dir.getPath();
        fileInfo.name = video.getName();
        fileInfo.lsize = video.length();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.setDataAndType(uri, "video/mp4");
        intent.putExtra("key_file_size", fileInfo.lsize);
        intent.putExtra("fileinfo", fileInfo);
        // setup() runs create, start and resume, so the layout and the video view exist before the
        // views are looked up.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        final VideoActivity activity = controller.get();
        VPaiVideoView view = (VPaiVideoView) activity.findViewById(R.id.video_view);
        SphericalMediaPlayer sphere = view.getMediaPlayer();
        // the window hands the player its surface; the render thread then opens the video
        sphere.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1024, 512);

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.vpai_video_player_seekbar);
        // The max becomes 60000 only after the player has prepared and reported the duration
        // registered above.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seekBar.getMax() == 60000;
            }
        });
        assertEquals("01:00", ((android.widget.TextView) activity.findViewById(R.id.vpai_video_video_duration))
                .getText().toString());

        // play/pause toggles the player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The starting state is read rather than assumed, after two simulated seconds, so the
        // checks hold whether or not playback starts on its own.
        boolean playing = viewPlayer(activity).isPlaying();
        activity.findViewById(R.id.vpai_video_video_play).performClick();
        assertEquals(!playing, viewPlayer(activity).isPlaying());
        // One simulated second between the clicks lets main-thread work posted by the first click
        // run before the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.vpai_video_video_play).performClick();
        assertEquals(playing, viewPlayer(activity).isPlaying());

        // a seek resumes playback from the new position
        seekBar.setProgress(30000);
        // Start and stop tracking mirror a user drag, with progress already at 30000, half of
        // 60000, so stopping seeks to that position.
        view.onStartTrackingTouch(seekBar);
        view.onStopTrackingTouch(seekBar);
        // Playing right after the drag ends, before the asynchronous seek lands.
        assertTrue(viewPlayer(activity).isPlaying());
        // MediaPlayer seeks asynchronously, on the looper of the thread that made it (the render thread)
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return viewPlayer(activity).getCurrentPosition() >= 30000;
            }
        });
        // Playback continues once the seek has completed.
        assertTrue(viewPlayer(activity).isPlaying());

        // Tears the activity down in lifecycle order before tearDown resets StartApp.
        controller.pause().stop().destroy();
    }

    private static android.media.MediaPlayer viewPlayer(VideoActivity activity) {
        VPaiVideoView view = (VPaiVideoView) activity.findViewById(R.id.video_view);
        // Reads the view's private vrPlayer field by reflection and returns the MediaPlayer it
        // holds, looked up anew on each call rather than cached.
        return org.robolectric.util.ReflectionHelpers.<com.privaria.VrPlayer.VrMediaPlayer>getField(view, "vrPlayer").getPlayer();
    }
}
