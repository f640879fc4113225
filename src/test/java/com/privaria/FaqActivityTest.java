/*
 * Checks the FAQ screen. Its WebView must be pointed at the FAQ page with a query parameter
 * appended, and StandInServers must serve that URL. After a load error the error view must show;
 * clicking it hides the view and loads the page again.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.pelvevan.vpai.R;
import com.privaria.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaqActivityTest {

    @Before
    public void setUp() {
        com.privaria.Config.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void faqLoadsThePageAndReloadsAfterAnError() throws Exception {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView web = (WebView) faq.findViewById(R.id.faq_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is compared, leaving the parameter's value open.
        assertTrue(url, url.startsWith("http://www.camera-app.example/faq.html?radom="));
        // the page the WebView asks for is the stand-in site's FAQ (Robolectric's WebView fetches nothing)
        StandInServers.start();
        // The fetch works only while the servers run, so they are started just for it and stopped
        // in finally even if the assertion fails.
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("FAQ"));
        } finally {
            StandInServers.stop();
        }

        // The WebView client is driven by hand: an error with an offline description, then the
        // page-finished callback. After that pair the error view must be visible.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, faq.findViewById(R.id.faq_err_view).getVisibility());
        // Clicking the error view hides it and starts a fresh load of the FAQ page, checked by
        // prefix only.
        faq.findViewById(R.id.faq_err_view).performClick();
        assertEquals(View.GONE, faq.findViewById(R.id.faq_err_view).getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.camera-app.example/faq.html"));
    }
}
