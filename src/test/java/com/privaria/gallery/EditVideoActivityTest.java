/*
 * Tests the share flow from EditVideoActivity to SendVideoActivity using Robolectric's media
 * shadows. fiveSecondVideo registers an empty file with the extractor and metadata shadows so the
 * app reads a 5 s video with a first frame. edit opens the edit page with the extras the video
 * page uses. The first test adds music, checks the extras passed to the send page, and expects a
 * mixed clip in the user's VPaiCloud folder plus a share chooser. The second picks a Google
 * account with a YouTube token, sends to StandInServers, and compares the uploaded bytes with the
 * edited clip. StandInServers is stopped after every test.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.privaria.standin.StandInServers;
import com.privaria.util.SocialShareUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class EditVideoActivityTest {

    /** The parts of VPaiApplication.onCreate that these screens use; safe to repeat. */
    static void initApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Config.init(app);
        VPaiCloud.init(app);
        VPaiCloud.setDomain(com.privaria.FeatureFlags.cloudDomain, com.privaria.FeatureFlags.cloudAppKey);
        // CloudConfig.inst throws a RuntimeException until CloudConfig is initialized, so
        // initialize runs only on the first call in a process.
        try {
            CloudConfig.inst();
        } catch (RuntimeException notYet) {
            CloudConfig.initialize(app);
        }
    }

    private static File touch(File dir, String name) throws Exception {
        // Succeeds when the directory already exists or can be created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File f = new File(dir, name);
        // An empty file: its duration, samples and frame come only from the shadow registrations
        // in fiveSecondVideo.
        new FileOutputStream(f).close();
        return f;
    }

    /** A 5 s video in the app's folder as the platform reads it: 3000 bytes of samples, a first frame. */
    private static File fiveSecondVideo() throws Exception {
        // Config.storageRootDirectory is set by Config.init, so initApp must run before this.
        File video = touch(new File(Config.storageRootDirectory), "V20240101_120000.mp4");
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", 640, 320);
        // The format duration is in microseconds (5,000,000 = 5 s), while the metadata duration
        // below is in milliseconds (5000).
        videoFormat.setLong(MediaFormat.KEY_DURATION, 5000000L);
        // The shadow extractor hands out these 3000 bytes as the track's samples when the path is
        // opened.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), videoFormat, new byte[3000]);
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0,
                Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        return video;
    }

    /** The edit page of a video to share, as the video page opens it. */
    private static EditVideoActivity edit(File video, int shareType) {
        FileInfo info = new FileInfo();
        // 2 is the value the cloud gallery test expects for an .mp4 file. path holds the folder
        // and name the file name.
        info.fileType = 2;
        info.name = video.getName();
        info.path = video.getParent();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class);
        intent.putExtra("FileInfo", info);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        intent.putExtra(SocialShareUtil.SHARE_TYPE, shareType);
        return Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Runs even for tests that never started the servers.
        StandInServers.stop();
    }

    @Test
    public void aVideoEditedWithMusicBecomesANewClipThatIsUploaded() throws Exception {
        initApp();
        // The user id names the folder under VPaiCloud.getStorageDir where the clip is looked for
        // below.
        CloudConfig.curUser().userid = "user3";
        File video = fiveSecondVideo();
        File music = touch(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3");
        // the music as the platform reads it: 9 s (2000 bytes of samples)
        MediaFormat musicFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // 9,000,000 µs is 9 s, matching the 9000 ms MediaInfo given to the player shadow.
        musicFormat.setLong(MediaFormat.KEY_DURATION, 9000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getAbsolutePath()), musicFormat, new byte[2000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(9000, 0));
        EditVideoActivity edit = edit(video, SocialShareUtil.SHARE_2_VPAICLOUD);

        // Opens the music picker for a result, which is answered by hand below.
        edit.findViewById(R.id.edit_video_add_music).performClick();
        ShadowActivity shadowEdit = shadowOf(edit);
        Intent pick = shadowEdit.getNextStartedActivityForResult().intent;
        assertEquals(MusicScanerActivity.class.getName(), pick.getComponent().getClassName());
        // receiveResult passes the song's URI to the edit page's result handling, and idling runs
        // any work that handling posts.
        shadowEdit.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        shadowOf(Looper.getMainLooper()).idle();

        edit.findViewById(R.id.edit_video_next).performClick();
        Intent send = shadowEdit.getNextStartedActivity();
        assertEquals(SendVideoActivity.class.getName(), send.getComponent().getClassName());
        // With music added, the original audio is not kept. The end time (5000 ms) and mix end
        // (9000 ms) are the durations registered for the video and the song.
        assertFalse(send.getBooleanExtra(SendVideoActivity.KEEP_AUDIO, true));
        assertEquals(music.getAbsolutePath(), send.getStringExtra(SendVideoActivity.MIX_AUDIO));
        assertEquals(5000L, send.getLongExtra(SendVideoActivity.END_TIME, 0));
        assertEquals(9000L, send.getLongExtra(SendVideoActivity.MIX_AUDIO_END, 0));

        SendVideoActivity sender = Robolectric.buildActivity(SendVideoActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sender.findViewById(R.id.send_video_edittext)).setText("My trip");
        // Sending starts the mixing and upload away from the main thread, so the loop below polls
        // for the result.
        sender.findViewById(R.id.send_video_send).performClick();

        File userDir = new File(VPaiCloud.getStorageDir(), "user3");
        FilenameFilter mp4 = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        };
        Intent chooser = null;
        // Polls for up to 400 × 25 ms = 10 s and stops at the first chooser intent.
        for (int i = 0; i < 400 && chooser == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // the started activities are the app's: the music picker's intent is still among them
            Intent next = shadowOf(sender).getNextStartedActivity();
            // Any started intent that is not a chooser is discarded.
            chooser = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        }
        File[] clips = userDir.listFiles(mp4);
        assertEquals(1, clips.length);
        // the clip holds the video's samples (3000 bytes) and the music's (2000)
        assertEquals(5000, clips[0].length());
        // The chooser wraps the share intent in EXTRA_INTENT. Its text is the typed title followed
        // by something ending in the clip's file name.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("My trip") && text.endsWith(clips[0].getName()));
    }

    @Test
    public void aVideoSharedToYouTubeArrivesWholeAtTheStandIn() throws Exception {
        initApp();
        YouTubeApi.init(RuntimeEnvironment.getApplication());
        // Both the YouTube API and the servers are set up before the page is opened.
        StandInServers.start();
        // the phone's Google account with its YouTube token, and the same user on the stand-in
        Account account = new Account("viewer@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // Stores the token for the YouTube scope, and the server side accepts the same token as a
        // user.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/youtube", "ya29.standin");
        StandInServers.youtube().addUser("ya29.standin");

        EditVideoActivity edit = edit(fiveSecondVideo(), SocialShareUtil.SHARE_2_YOUTUBE);
        edit.findViewById(R.id.edit_video_next).performClick();
        SendVideoActivity sender = Robolectric.buildActivity(SendVideoActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        // nobody is signed in: the page opens the account chooser, where the account is picked
        ShadowActivity.IntentForResult chooser = shadowOf(sender).getNextStartedActivityForResult();
        // Answers the account chooser with the account's name, which the send page uses to fetch
        // the token.
        shadowOf(sender).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sender.findViewById(R.id.send_video_edittext)).setText("My trip");
        sender.findViewById(R.id.send_video_send).performClick();
        // Waits up to 10 s for the page to finish after the upload.
        for (int i = 0; i < 400 && !sender.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(sender.isFinishing());
        // The edited clip is written to Config.editDirectory, and exactly one .mp4 must be there.
        File[] clips = new File(Config.editDirectory).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, clips.length);
        assertEquals(1, StandInServers.youtube().videos().size());
        // The single uploaded video must match the clip byte for byte.
        assertArrayEquals(Files.readAllBytes(clips[0].toPath()),
                StandInServers.youtube().videos().values().iterator().next());
    }
}
