/*
 * Covers photo sharing. SendPhotoActivity takes images from ACTION_SEND or ACTION_SEND_MULTIPLE
 * and filters the message text. On send_ok it starts SendActivity, or the Facebook platform
 * activity when sharing there. Each test calls initApp first, because the runner's plain
 * Application does no app setup, and writes solid-colour JPEGs into Config.storageRootDirectory.
 * The cloud test replays the started intent into SendActivity, waits for links, then checks the
 * uploaded copies and the chooser text. The Facebook test runs SocialShareUtil into
 * SendPhotoActivity and StandInFacebook, then feeds back a posted result.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.pelvevan.standin.StandInFacebook;
import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.SocialShareUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SendPhotoActivityTest {

    /** The parts of VPaiApplication.onCreate that these screens use; safe to repeat. */
    static void initApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Config.init(app);
        VPaiCloud.init(app);
        VPaiCloud.setDomain(com.privaria.FeatureFlags.cloudDomain, com.privaria.FeatureFlags.cloudAppKey);
        try {
            // CloudConfig is initialised only when inst() throws. A second call in the same
            // process therefore does not initialise it again.
            CloudConfig.inst();
        } catch (RuntimeException notYet) {
            CloudConfig.initialize(app);
        }
    }

    private static File jpeg(File dir, String name, int color) throws Exception {
        // The bitmaps are 200×100 in distinct colours, so each file has different bytes and an
        // uploaded copy can be matched to its source.
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    @Test
    public void twoPhotosAreUploadedToTheCloudAndTheirLinksShared() throws Exception {
        initApp();
        // Uploads land in a folder named after this user id, which the test reads back below.
        CloudConfig.curUser().userid = "user2";
        File dir = new File(Config.storageRootDirectory);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File p1 = jpeg(dir, "P1.jpg", 0xFFFF0000);
        File p2 = jpeg(dir, "P2.jpg", 0xFF0000FF);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClass(RuntimeEnvironment.getApplication(), SendPhotoActivity.class);
        intent.setType("image/jpeg");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(Uri.fromFile(p1), Uri.fromFile(p2))));
        SendPhotoActivity photos = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        ((EditText) photos.findViewById(R.id.send_photo_edittext)).setText("Trip");
        // send_ok starts SendActivity for a result. Robolectric does not launch it, so the test
        // builds SendActivity itself from that intent.
        shadowOf(photos).clickMenuItem(R.id.send_ok);

        Intent send = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        SendActivity sender = Robolectric.buildActivity(SendActivity.class, send).setup().get();
        TextView linkText = (TextView) sender.findViewById(R.id.send_link_text);
        // Polls up to 400 times at 25 ms, about 10 s, draining the main looper each round so that
        // upload callbacks get delivered, until the link text is non-empty.
        for (int i = 0; i < 400 && linkText.getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // There is one link per line, in the order of the EXTRA_STREAM list. The last path segment
        // of each link names the uploaded file in the user's folder.
        String[] links = linkText.getText().toString().split("\n");
        assertEquals(2, links.length);
        File userDir = new File(VPaiCloud.getStorageDir(), "user2");
        File[] sources = {p1, p2};
        for (int i = 0; i < 2; i++) {
            File uploaded = new File(userDir, Uri.parse(links[i]).getLastPathSegment());
            assertTrue(links[i], uploaded.isFile());
            assertTrue(Arrays.equals(Files.readAllBytes(sources[i].toPath()),
                    Files.readAllBytes(uploaded.toPath())));
        }
        // SendActivity then offers the links through a chooser. The inner intent's text must begin
        // with the message and contain both links.
        Intent chooser = shadowOf(sender).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Trip") && text.contains(links[0]) && text.contains(links[1]));
    }

    @Test
    public void emojiAreRemovedFromTheMessageEvenAsItsFirstCharacter() throws Exception {
        initApp();
        File dir = new File(Config.storageRootDirectory);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File p1 = jpeg(dir, "P3.jpg", 0xFF00FF00);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClass(RuntimeEnvironment.getApplication(), SendPhotoActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(p1));
        SendPhotoActivity photos = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        EditText edit = (EditText) photos.findViewById(R.id.send_photo_edittext);
        for (char c : "\uD83D\uDE00ok\u2600!".toCharArray()) {
            edit.append(String.valueOf(c));
        }
        assertEquals("ok!", edit.getText().toString());
        // The counter shows what is left of 120 characters: ok! uses 3, which leaves 117, followed
        // by the hint string.
        assertEquals((120 - 3) + photos.getString(R.string.msg_input_character_hint),
                ((TextView) photos.findViewById(R.id.send_photo_text_num)).getText().toString());
    }

    @Test
    public void aPhotoNamedWithASpaceIsListedAndNoPhotoSendsNothing() throws Exception {
        initApp();
        // Registers FacebookInitProvider under the app's authority, so the Facebook SDK is
        // initialised before sharing code touches it.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelvevan.vpai.FacebookInitProvider");
        File dir = new File(Config.storageRootDirectory);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClass(RuntimeEnvironment.getApplication(), SendPhotoActivity.class);
        // A space in the file name must still yield one grid entry.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(dir, "My trip.jpg", 0xFF00FFFF)));
        SendPhotoActivity photos = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        assertEquals(1, ((GridView) photos.findViewById(R.id.send_photo_gridview)).getAdapter().getCount());

        File notes = new File(dir, "notes.txt");
        assertTrue(notes.isFile() || notes.createNewFile());
        // Reusing the intent with a text file replaces the stream. That file is not listed, and
        // send_ok then starts nothing, even with SHARE_2_FACEBOOK set.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)).putExtra(SendPhotoActivity.SHARE_2_FACEBOOK, true);
        photos = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        assertEquals(0, ((GridView) photos.findViewById(R.id.send_photo_gridview)).getAdapter().getCount());
        shadowOf(photos).clickMenuItem(R.id.send_ok);
        assertEquals(null, shadowOf(photos).getNextStartedActivity());
    }

    @Test
    public void aPhotoSharedToFacebookIsReadByTheFacebookAppThroughTheSdksAddress() throws Exception {
        initApp();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelvevan.vpai.FacebookInitProvider");
        // a debuggable app on an emulator-branded phone: the SDK skips its signature check of the Facebook app
        ShadowBuild.setBrand("generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StandInFacebook.install();
        File dir = new File(Config.storageRootDirectory);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File photo = jpeg(dir, "P4.jpg", 0xFFFFFF00);
        // sharePhoto2Facebook takes FileInfo items. Path and fileType are set by hand; 1 is the
        // value the remote album test expects for a JPG.
        FileInfo item = new FileInfo(photo.getName(), false);
        item.path = photo.getPath();
        item.fileType = 1;
        // A bare Activity serves as the context the share starts from. Its next started intent is
        // replayed into a real SendPhotoActivity.
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        SocialShareUtil.instance().sharePhoto2Facebook(viewer, Collections.singletonList(item));

        Intent send = shadowOf(viewer).getNextStartedActivity();
        SendPhotoActivity photos = Robolectric.buildActivity(SendPhotoActivity.class, send).setup().get();
        shadowOf(photos).clickMenuItem(R.id.send_ok);

        Intent toFacebook = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", toFacebook.getAction());
        assertEquals(StandInFacebook.PACKAGE, toFacebook.getPackage());
        // The activity is built from a copy of the platform intent. received() holds the bytes
        // read through that intent, which must equal the photo's file.
        StandInFacebook facebook = Robolectric.buildActivity(StandInFacebook.class, new Intent(toFacebook)).setup().get();
        assertEquals(1, facebook.received().size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), facebook.received().get(0));

        // posted: the upload callback hears it, closes its progress dialog and the screen
        Bundle posted = new Bundle();
        posted.putString("completionGesture", "post");
        // Delivers RESULT_OK with completionGesture set to post, wrapped by NativeProtocol in the
        // SDK's own result format, as the Facebook app would return it.
        shadowOf(photos).receiveResult(toFacebook, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(toFacebook, posted, null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(photos.isFinishing());
    }
}
