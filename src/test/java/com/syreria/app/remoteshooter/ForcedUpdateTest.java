/*
 * Checks the forced-update decision against a cr_update_android.json that a local CloudServer
 * serves from a temporary folder. Each test builds its entries with entry, writes and serves them
 * with cloudWith, and starts the check either by opening SelectCategoryActivity or by calling
 * startDownLoadUpdateInfo directly. It stops the server in a finally block, then asserts on the
 * dialog or on AWSUtil's stored URL. The @Before step sets the region and resets AWSUtil's stored
 * check and URL, so each test starts from the same state.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.syreria.app.remoteshooter.camera_registration.SelectCategoryActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The forced update. The cloud's cr_update_android.json lists required versions; one above
 * the app's 4.10.2.0 for the stored region (and for this Android) brings up the update dialog,
 * which cannot be dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {

    /**
     * The URL of the entry that should win: the first test expects the store Intent to carry
     * exactly this string, and the second test puts it on entries that must not match.
     */
    private static final String UPDATE = "http://127.0.0.1:8080/camera_remote/app_update.html";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startOfTheApp() {
        // The region that every entry's target_country list is matched against, here "noneuro".
        Utils.INSTANCE.setResidenceCode(app, "noneuro");
        // the last check and its result live in the process; each test is a new start of the app
        AWSUtil.GetInstance().clearUpdateInfoFinishTime();
        // Resetting the URL keeps a value left by an earlier test from satisfying this test's
        // assertions.
        AWSUtil.GetInstance().setUpdateURL(null);
    }

    @Test
    public void aHigherRequiredVersionForThisRegionShowsAnUpdateDialogThatCannotBeDismissed() throws Exception {
        CloudServer cloud = cloudWith(entry("4.10.2.0", "all", "", "http://127.0.0.1/same")
                + "," + entry("4.10.3.0", "euro", "", "http://127.0.0.1/other-region")
                + "," + entry("4.10.3.0", "euro,noneuro", "", UPDATE));
        AlertDialog dialog;
        try {
            // Opening the screen starts the check, whose result arrives later, so awaitDialog
            // polls for the dialog instead of reading it at once.
            Robolectric.buildActivity(SelectCategoryActivity.class).setup();
            dialog = awaitDialog();
        } finally {
            // Stopping in finally frees the server even when the wait or the build throws.
            cloud.stop();
        }

        // A dialog that is not cancelable cannot be closed with the back key or by touching
        // outside it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Tapping update starts a VIEW of the URL aimed at the Play Store package, and the dialog
        // stays up, so the user cannot get past it.
        Taps.tap(dialog.findViewById(R.id.buttonCameraRemoteUpdate));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(UPDATE, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void anEqualOrLowerVersionAnotherRegionANewerAndroidOrNoUrlForceNoUpdate() throws Exception {
        CloudServer cloud = cloudWith(entry("4.10.2.0", "all", "", UPDATE)
                + "," + entry("4.10.1.9", "noneuro", "", UPDATE)
                + "," + entry("4.10.3", "euro", "", UPDATE)
                + "," + entry("4.11.0.0", "all", "99", UPDATE)
                + "," + entry("4.11.0.0", "all", "", ""));
        try {
            // as the splash and the home screen do
            CountDownLatch done = new CountDownLatch(1);
            // The callback ignores its error argument and only releases the latch once the
            // download has ended.
            AWSUtil.GetInstance().startDownLoadUpdateInfo(error -> done.countDown());
            // await returns false after 10 s, so a download that never ends fails the test instead
            // of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            cloud.stop();
        }

        // An empty URL after the check means that no entry forced an update.
        assertEquals("", AWSUtil.GetInstance().getUpdateURL());
    }

    /**
     * The values go into the JSON text unescaped, so arguments must not contain quotes or
     * backslashes.
     */
    private static String entry(String required, String country, String osVersion, String url) {
        return String.format("{\"required_version\":\"%s\",\"update_url\":\"%s\",\"target_country\":\"%s\","
                + "\"target_os_version_or_later\":\"%s\"}", required, url, country, osVersion);
    }

    /**
     * The entries arrive already joined by commas and are wrapped in brackets, so an empty string
     * gives an empty array.
     */
    private static CloudServer cloudWith(String entries) throws Exception {
        Path folder = Files.createTempDirectory("cloud");
        Files.createDirectories(folder.resolve("camera_remote"));
        Files.writeString(folder.resolve("camera_remote/cr_update_android.json"), "[" + entries + "]");
        return CloudServer.start(folder);
    }

    /**
     * Each round sleeps 20 ms, then idles the main looper so the dialog's show, posted from the
     * check, can run. The method returns null if no dialog appeared within 10 s.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
