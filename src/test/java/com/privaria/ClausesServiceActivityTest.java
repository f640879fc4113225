/*
 * Checks that the terms-of-service screen picks the raw clause file matching the device locale.
 * Each test sets a locale qualifier and builds the activity through loadedClause. It then matches
 * both the URL the WebView was told to load and the start of the raw resource that URL names.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.pelvevan.vpai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClausesServiceActivityTest {

    /**
     * Robolectric's WebView renders nothing, so the helper reads the resource itself. It cuts the
     * file name out between the last slash and the .txt suffix (a URL ending in clause_en.txt
     * gives clause_en). It resolves that name as a raw resource of the app's package and returns
     * the URL and the file's UTF-8 text joined by a newline. One startsWith check then covers
     * both.
     */
    private static String loadedClause() throws Exception {
        ClausesServiceActivity activity = Robolectric.buildActivity(ClausesServiceActivity.class).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.web_service)).getLastLoadedUrl();
        String name = url.substring(url.lastIndexOf('/') + 1, url.length() - ".txt".length());
        int id = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
        InputStream in = activity.getResources().openRawResource(id);
        return url + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() {
        com.privaria.Config.init(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishLoadsTheEnglishClauses() throws Exception {
        String clause = loadedClause();
        // The loaded text is passed as the failure message, so a mismatch shows what was actually
        // loaded.
        assertTrue(clause, clause.startsWith("file:///android_res/raw/clause_en.txt\nVPai Terms of Service"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanLoadsTheTraditionalChineseClauses() throws Exception {
        assertTrue(loadedClause().startsWith("file:///android_res/raw/clause_tw.txt\nVPai 服務條款"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaLoadsTheSimplifiedChineseClauses() throws Exception {
        assertTrue(loadedClause().startsWith("file:///android_res/raw/clause_zh.txt\nVPai 服务条款"));
    }
}
