/*
 * Opens the help and troubleshooting screens through UIUtils from a bare Activity and checks which
 * asset page each one's WebView loads. loadedPage builds the Activity the app asked to start,
 * reads the URL last loaded into its webViewPage, and opens that asset to prove it exists and has
 * content. The expected pages are the English ones, matching the test's default locale.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.setting.HelpActivity;
import com.syreria.app.remoteshooter.setting.TroubleshootingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The help and troubleshooting screens show pages that the app carries in its assets. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpAndTroubleshootingLoadTheirPagesFromTheAppsAssets() throws Exception {
        // the screens with a help button call these
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // These calls only start an Intent; loadedPage builds the screen from the recorded Intent.
        UIUtils.moveHelpActivity(screen);
        assertEquals("file:///android_asset/html/en/index.html", loadedPage());

        UIUtils.moveTroubleshootingActivity(screen);
        assertEquals("file:///android_asset/html_ts/ts_en.html", loadedPage());
    }

    /** The page that the started screen's WebView loads, checked to be an asset with content. */
    private String loadedPage() throws Exception {
        // getNextStartedActivity removes the Intent it returns, so each call sees the screen
        // started by the move call just before it.
        Activity screen = Robolectric.buildActivity(PhoneHost.activityClass(shadowOf(app).getNextStartedActivity())).setup().get();
        String url = shadowOf((WebView) screen.findViewById(R.id.webViewPage)).getLastLoadedUrl();
        try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() != -1);
        }
        return url;
    }
}
