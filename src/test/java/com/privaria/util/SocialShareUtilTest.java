/*
 * Checks that sharing a local photo starts a chooser wrapping an ACTION_SEND intent whose stream
 * is a content Uri from the app's FileProvider authority, with read permission granted. It writes
 * a small photo under Config.storageRootDirectory, points Robolectric's external storage at that
 * folder's parent and inspects the intent the shadow activity records.
 */
package com.privaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privaria.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SocialShareUtilTest {

    @Test
    public void aPhotoGoesToOtherAppsThroughTheChooserWithTheProviderUri() throws Exception {
        File dir = new File(Config.storageRootDirectory);
        // Config's folders are fixed at its first load (an earlier test's external storage here);
        // FileProvider reads external storage now: the same folder, as in one app process.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        // The folder fixed when Config loaded need not exist in this test's file system, so it is
        // created when missing.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File photo = new File(dir, "P20240101_120000.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Five arbitrary bytes; the test checks only the intent, not the image.
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();
        // A plain Activity serves as the context that starts the chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SocialShareUtil.instance().sharePhoto2Others(activity, Uri.fromFile(photo));

        // Robolectric records the chooser rather than showing it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().startsWith("image/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.pelvevan.vpai.provider", stream.getAuthority());
        // The provider path ends in the photo's name; the path itself is the failure message.
        assertTrue(stream.getPath(), stream.getPath().endsWith("/" + photo.getName()));
    }
}
