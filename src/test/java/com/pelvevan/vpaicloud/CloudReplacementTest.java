/*
 * Checks the cloud layer from the app's side. A file uploaded for one user shows up in that user's
 * gallery list with its URL and size, and not in another user's list. Deleting it clears both the
 * list and the stored file. Community login hands out a user id per platform and platform user,
 * and that id stays the same across logins. Each call answers through a callback, so every step
 * puts its answer in an AtomicReference and polls the main looper until it arrives.
 */
package com.pelvevan.vpaicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.storage.CloudStorageManager;
import com.pelvevan.vpaicloud.storage.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudReplacementTest {

    private Context context;

    @Before
    public void setUp() {
        // Each test sends its requests only after the context, domain and server are set here.
        context = RuntimeEnvironment.getApplication();
        VPaiCloud.init(context);
        VPaiCloud.setDomain("cloud.test", "vpai");
        VPaiCloud.setServer("https://cloud.test");
    }

    /** Runs the main looper until the answer has come, as the callers' views receive it. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Polls for at most 10000 ms of real time. Each pass runs the tasks queued on the main
        // looper, where the answers are delivered, then sleeps 5 ms so the request threads can
        // make progress.
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If no answer has come by the deadline, this fails with "no answer" instead of returning
        // null.
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    private static List<CloudGalleryReq> list(String user) throws InterruptedException {
        // Uses a raw List because onSuccess receives an untyped List; the result is returned
        // unchecked as a list of CloudGalleryReq.
        final AtomicReference<List> answer = new AtomicReference<List>();
        CloudStorageManager.getInstance().getGalleryList(user, new CloudStorageManager.GalleryListCallback() {
            @Override
            public void onSuccess(List gallerys) {
                answer.set(gallerys);
            }

            @Override
            public void onFailure(int errcode) {
                // Any failure code fails the test instead of being read as an empty list.
                throw new AssertionError("list failed: " + errcode);
            }
        });
        return await(answer);
    }

    @Test
    public void uploadedFileIsListedAndDeleteRemovesIt() throws Exception {
        File photo = new File(context.getCacheDir(), "PANO_1.jpg");
        // 200 * 1024 = 204800 bytes; the progress and size assertions below expect exactly this
        // length.
        byte[] bytes = new byte[200 * 1024];
        bytes[7] = 42;
        FileOutputStream out = new FileOutputStream(photo);
        out.write(bytes);
        out.close();

        Upload.UploadOption option = new Upload.UploadOption();
        option.userId = "17";
        option.fileName = "PANO_1.jpg";
        option.filePath = photo.getPath();
        final AtomicReference<String> uploaded = new AtomicReference<String>();
        final long[] progress = new long[2];
        new Upload(context, option).start(new Upload.UploadCallback() {
            @Override
            public void onSuccess(String filePath, String ossFile, String endpoint, String bucket) {
                // The success callback must run on the main thread, where views receive it.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                uploaded.set(ossFile);
            }

            @Override
            public void onFailure(String filePath) {
                // A failure still sets a value, so await returns at once instead of waiting out
                // its 10 s.
                uploaded.set("failed");
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                progress[0] = currentSize;
                progress[1] = totalSize;
            }
        });
        String url = await(uploaded);
        // The last progress report must cover the whole file: 204800 of 204800 bytes.
        assertEquals(bytes.length, progress[0]);
        assertEquals(bytes.length, progress[1]);

        List<CloudGalleryReq> files = list("17");
        assertEquals(1, files.size());
        // The stored path is the user id and the file name joined by a slash. The listed URL must
        // match the one the upload reported.
        assertEquals("17/PANO_1.jpg", files.get(0).filePath);
        assertEquals(url, files.get(0).url);
        assertEquals(bytes.length, files.get(0).size);
        // User 18 uploaded nothing, so listing is per user.
        assertTrue(list("18").isEmpty());

        final AtomicReference<Integer> deleted = new AtomicReference<Integer>();
        CloudStorageManager.getInstance().deleteGalleryFiles(files, new CloudStorageManager.DeleteCallback() {
            @Override
            public void onSuccess() {
                // 0 stands for success, so one await covers both outcomes and the assertion below
                // shows the error code on failure.
                deleted.set(0);
            }

            @Override
            public void onFailure(int errcode) {
                deleted.set(errcode);
            }
        });
        assertEquals(0, (int) await(deleted));
        assertTrue(list("17").isEmpty());
        // The delete must also remove the file from the cloud's storage folder, under the same
        // user-relative path.
        assertFalse(new File(VPaiCloud.getStorageDir(), "17/PANO_1.jpg").exists());
    }

    private static int login(int plateId, String unionid, String name) throws InterruptedException {
        LoginReq req = new LoginReq();
        req.plateId = plateId;
        req.unionid = unionid;
        req.author = name;
        final AtomicReference<int[]> answer = new AtomicReference<int[]>();
        CommunityClient.getClient().requestLogin(req, new CommunityHttpCallback() {
            @Override
            public void onCommunityHttpCallback(int result, int second, List list) {
                // result must be 0 for a login that worked; second carries the user id that the
                // tests compare.
                answer.set(new int[] {result, second});
            }
        });
        int[] got = await(answer);
        assertEquals(0, got[0]);
        return got[1];
    }

    @Test
    public void loginGivesEachUserOneLastingId() throws Exception {
        int ann = login(2, "line-ann", "Ann");
        int bob = login(0, "wx-bob", "Bob");
        assertNotEquals(ann, bob);
        // Logging in again with a new display name keeps the id, so the id depends on platform and
        // platform user only.
        assertEquals(ann, login(2, "line-ann", "Ann B."));
        // The same platform id on another platform is another user.
        assertNotEquals(ann, login(0, "line-ann", "Ann"));
    }
}
