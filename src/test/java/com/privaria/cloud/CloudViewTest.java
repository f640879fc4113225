package com.privaria.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.Utils;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.privaria.FeatureFlags;
import com.privaria.community.helper.CommunityUserHelper;
import com.privaria.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * A plain Application is configured, so the app's own application class and its service setup
 * never run; setUp performs the cloud part of that setup by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudViewTest {
    private Activity mActivity;
    private CloudView mCloudView;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        // what VPaiApplication.initServices sets up for the cloud tab (CloudConfig once per JVM)
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the private static sInst lets initialize build a new instance bound to this
        // test's Application, instead of keeping one left by an earlier test.
        Field inst = CloudConfig.class.getDeclaredField("sInst");
        inst.setAccessible(true);
        inst.set(null, null);
        CloudConfig.initialize(app);
        // Robolectric creates no manifest providers: start Facebook's initialization provider as a device does
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelvevan.vpai.FacebookInitProvider");
        VPaiCloud.init(app);
        VPaiCloud.setDomain(FeatureFlags.cloudDomain, FeatureFlags.cloudAppKey);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built on a bare Activity, so only what CloudView sets up itself is on
        // screen.
        mCloudView = new CloudView(mActivity);
        // the order VPaiMainView.setupCloudView uses
        mCloudView.initViews();
        mCloudView.init(mActivity);
        mActivity.setContentView(mCloudView);
    }

    @After
    public void tearDown() {
        if (mCloudView != null) {
            mCloudView.onActivityDestroy();
        }
        LoginManager.getInstance().logOut();
        StandInServers.stop();
    }

    /** Runs the main looper until cond holds (the community and app server answer from other threads). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // The loop stops when cond holds or after 10 seconds, without failing on timeout; each
        // caller asserts afterwards. The final idle runs any callbacks posted after the last
        // check.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Facebook SDK does when its sign-in screen answers: token and profile set, then the callback. */
    private void facebookSignsIn(String permission) {
        // The token's user id "F42" matches the Profile id below, its permission set holds only
        // the one permission given, and the declined set is empty.
        AccessToken token = new AccessToken("fb-token", "123", "F42", Collections.singleton(permission), null,
                null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("F42", "Fb", null, "User", "Fb User", null));
        // The view's callback is called directly, as the SDK would call it after its own screen
        // returns.
        mCloudView.mFacebookCallback.onSuccess(new LoginResult(token, Collections.singleton(permission),
                Collections.<String>emptySet()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lineSignInShowsTheUserAndSignsInToTheCommunityAndSignOutClearsIt() throws Exception {
        // at start the gallery asks for the cloud list while nobody is signed in
        CloudConfig.curUser().login(new Handler(Looper.getMainLooper()), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful LINE result with the profile name "Line User" and no picture, delivered as
        // the extra the LINE SDK returns.
        Intent data = new Intent().putExtra(LineLoginApi.EXTRA_RESULT, new LineLoginResult(
                LineApiResponseCode.SUCCESS, new LineProfile("U1234", "Line User", null)));
        mCloudView.onActivityResult(CloudView.LINE_REQUEST_CODE, Activity.RESULT_OK, data);
        final CommunityUserHelper community = CommunityUserHelper.getInstance(mActivity);
        final TextView status = (TextView) mCloudView.findViewById(R.id.txtview_user_status);
        // contentEquals compares with the CharSequence from getText; the wait ends only when the
        // community sign-in has set a user id and the status label reads Online.
        waitFor(() -> community.userId != 0 && "Online".contentEquals(status.getText()));

        assertEquals("Line User", ((TextView) mCloudView.findViewById(R.id.txtview_user_name)).getText().toString());
        assertEquals(View.VISIBLE, mCloudView.findViewById(R.id.view_login_info).getVisibility());
        assertEquals(View.GONE, mCloudView.findViewById(R.id.view_login_list).getVisibility());
        assertTrue(community.userId != 0);
        assertEquals("Line User", community.userName);
        assertEquals("Online", status.getText().toString());

        // Facebook live sign-in of the LINE user, who has no picture: the LINE user stays
        mCloudView.findViewById(R.id.view_cloud_live_login_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The live login asks for LiveLoginManager.FB_LIVE_PERMISSION rather than public_profile.
        // The live account label shows the Facebook name while the main user name stays on the
        // LINE user.
        facebookSignsIn(LiveLoginManager.FB_LIVE_PERMISSION);
        assertEquals("Fb User", ((TextView) mCloudView.findViewById(R.id.txt_cloud_live_account_facebook)).getText().toString());
        assertEquals("Line User", ((TextView) mCloudView.findViewById(R.id.txtview_user_name)).getText().toString());
        // A second click on the live row, which is now signed in, after which the main logout
        // below runs.
        mCloudView.findViewById(R.id.view_cloud_live_login_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout has to clear the community login and userId, empty the name label, show the login
        // list again and hide the logout button.
        mCloudView.findViewById(R.id.logout_button).performClick();
        assertFalse(CloudConfig.curUser().isCommunityLogin());
        assertEquals(0, CommunityUserHelper.getInstance(mActivity).userId);
        assertEquals("", ((TextView) mCloudView.findViewById(R.id.txtview_user_name)).getText().toString());
        assertEquals(View.VISIBLE, mCloudView.findViewById(R.id.view_login_list).getVisibility());
        assertEquals(View.GONE, mCloudView.findViewById(R.id.logout_button).getVisibility());
    }

    @Test
    public void facebookLiveSignOutOfTheFacebookUserSignsOut() throws Exception {
        // Signing in through login_fb with public_profile makes the Facebook user the main
        // account, unlike the live sign-in in the test above.
        mCloudView.findViewById(R.id.login_fb).performClick();
        facebookSignsIn("public_profile");
        assertEquals("Fb User", ((TextView) mCloudView.findViewById(R.id.txtview_user_name)).getText().toString());

        // With a Facebook main user, clicking the live row signs the whole account out and leaves
        // no current access token.
        mCloudView.findViewById(R.id.view_cloud_live_login_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudConfig.curUser().isCommunityLogin());
        assertEquals(View.VISIBLE, mCloudView.findViewById(R.id.view_login_list).getVisibility());
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void lineSignInNotDoneLeavesNobodySignedIn() {
        // A cancelled result with an empty intent has no LINE result extra, and nobody may end up
        // signed in.
        mCloudView.onActivityResult(CloudView.LINE_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudConfig.curUser().isCommunityLogin());
        assertEquals(View.VISIBLE, mCloudView.findViewById(R.id.view_login_list).getVisibility());
    }

    @Test
    public void logoSwitchSetsThePreferenceAndTheRenderersFlag() {
        // By default the switch starts checked and the renderer's static Utils.mLogoEnabled starts
        // true.
        Switch logo = (Switch) mCloudView.findViewById(R.id.logo_switch);
        assertTrue(logo.isChecked());
        assertTrue(Utils.mLogoEnabled);

        // Each click on choose_logo_style toggles the switch, the Utils flag and the LOGO_STATUS
        // preference together.
        mCloudView.findViewById(R.id.choose_logo_style).performClick();
        assertFalse(logo.isChecked());
        assertFalse(Utils.mLogoEnabled);
        // The getBoolean default is the opposite of the expected value, so the assertion passes
        // only if the preference was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(CloudView.LOGO_STATUS, true));

        mCloudView.findViewById(R.id.choose_logo_style).performClick();
        assertTrue(Utils.mLogoEnabled);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(CloudView.LOGO_STATUS, false));
    }
}
