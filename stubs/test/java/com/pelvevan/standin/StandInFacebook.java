package com.pelvevan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Facebook app (package com.facebook.katana) as the Facebook SDK's share dialog
 * reaches it. install() puts it into Robolectric's package manager: its platform provider
 * (content://com.facebook.katana.provider.PlatformProvider/versions) answers the protocol versions
 * it speaks, one "version" row each, and this activity takes com.facebook.platform.PLATFORM_ACTIVITY:
 * it reads the photos and the video the share's method arguments name through their addresses
 * (the sharing app's content provider) and keeps their bytes.
 */
public class StandInFacebook extends Activity {
    public static final String PACKAGE = "com.facebook.katana";
    private static final int[] VERSIONS = {20121101, 20130502, 20130618, 20131107, 20140204, 20140324,
            20140701, 20141001, 20141028, 20141107, 20141218, 20160327, 20170213, 20170411, 20170417, 20171115};

    private final List<byte[]> received = new ArrayList<byte[]>();

    /** Installs the app: its package, the platform activity with its filter and the platform provider. */
    public static void install() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = app;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = StandInFacebook.class.getName();
        activity.applicationInfo = app;
        activity.exported = true;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PACKAGE;
        provider.name = Versions.class.getName();
        provider.authority = PACKAGE + ".provider.PlatformProvider";
        provider.applicationInfo = app;
        provider.exported = true;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pkg);
        pm.addOrUpdateActivity(activity);
        pm.addOrUpdateProvider(provider);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(PACKAGE, activity.name), filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        List<String> addresses = new ArrayList<String>();
        if (args != null && args.getStringArrayList("PHOTOS") != null) {
            addresses.addAll(args.getStringArrayList("PHOTOS"));
        }
        if (args != null && args.getString("VIDEO") != null) {
            addresses.add(args.getString("VIDEO"));
        }
        for (String address : addresses) {
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(address))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                received.add(bytes.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + address, e);
            }
        }
    }

    /** The bytes of the shared files, in the order the share named them. */
    public List<byte[]> received() {
        return received;
    }

    /** The platform provider: the protocol versions this Facebook app speaks. */
    public static class Versions extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            if (!"/versions".equals(uri.getPath())) {
                return null;
            }
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            for (int version : VERSIONS) {
                versions.addRow(new Object[] {version});
            }
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
