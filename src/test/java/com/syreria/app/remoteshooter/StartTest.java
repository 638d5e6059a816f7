/*
 * Walks a fresh install from splash to home, and checks a second branch where the splash stops at
 * once. PhoneHost.launch returns the screens shown so far. Each later screen is built by hand from
 * the intent the previous one started, and a local CloudServer answers the download the splash
 * waits on. The steps must run in the app's order: region, terms, window permission, tutorial
 * result, download.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The first start: the splash asks for the region, then shows the terms; Agree, the window
 * permission dialog and the tutorial lead to the cloud download and the home screen. The app keeps
 * its settings in statics made at the first start, so one test walks the whole first start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartGoesFromTheRegionThroughTheTermsTutorialAndCloudDownloadToHome() throws Exception {
        // A new temporary directory per run, set before CloudServer.start() so it is in place when
        // the server starts.
        System.setProperty("camera.images", Files.createTempDirectory("card").toString());
        // The 26-character cut ends at the closing quote of `Phone (Model) "Extra Long"`, so the
        // name ends in '-'.
        ShadowBuild.setModel("Phone (Model) \"Extra Long\" 2025");
        CloudServer cloud = CloudServer.start();
        try {
            List<Activity> shown = PhoneHost.launch();
            Activity splash = shown.get(0);
            assertTrue(splash instanceof InitializeActivity);
            assertTrue(splash.getApplication() instanceof RemoteshooterApplication);
            // Before a region exists, the terms are hidden.
            assertEquals(View.INVISIBLE, splash.findViewById(R.id.appServiceTermAgreementView).getVisibility());
            // a fresh install has no region yet; once chosen, the splash starts again
            Activity residence = shown.get(1);
            assertTrue(residence instanceof ResidenceActivity);
            residence.findViewById(R.id.btnViewOther).performClick();
            Taps.tap(residence.findViewById(R.id.buttonNext));
            assertEquals("noneuro", Utils.INSTANCE.getCountryCode(app));
            // Built from the intent the region screen started, which is the splash again.
            splash = Robolectric.buildActivity(InitializeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Now that the region is set, the terms are shown.
            assertEquals(View.VISIBLE, splash.findViewById(R.id.appServiceTermAgreementView).getVisibility());

            Taps.tap(splash.findViewById(R.id.agreeButton));
            AlertDialog windowPermission = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog cannot be cancelled, and agreement is not stored until its positive
            // button is pressed.
            assertFalse(shadowOf(windowPermission).isCancelable());
            assertFalse(PhotoGateUtil.isServiceTermAgreement());
            windowPermission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the button posts.
            ShadowLooper.idleMainLooper();
            assertTrue(PhotoGateUtil.isServiceTermAgreement());

            Intent tutorial = shadowOf(app).getNextStartedActivity();
            assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
            // Hands the splash the tutorial's OK result, as finishing the tutorial would.
            shadowOf(splash).receiveResult(tutorial, Activity.RESULT_OK, new Intent());
            assertEquals(View.VISIBLE, splash.findViewById(R.id.logoview).getVisibility());

            // Blocks until an activity start is queued, since home is not started on the main
            // looper.
            Intent home = PhoneHost.awaitStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            // the camera pictures came from the cloud before the splash moved on
            assertTrue(new File(app.getDir("cameraInfo", 0), "img_camera_a1.png").exists());
            // the download's callback starts home, then closes the splash, on its own thread
            BleCamera.await("the splash closes", splash::isFinishing);

            Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            // the phone's name: the model cut to 26 characters, each one outside [A-Za-z0-9*,-./:=_] made "-"
            assertEquals("Phone--Model---Extra-Long-", PhotoGateUtil.getName());
            // The stored name is among the texts shown on home.
            assertTrue(PhoneHost.visibleTexts(main.getWindow().getDecorView()).contains(PhotoGateUtil.getName()));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            cloud.stop();
        }
    }

    @Test
    public void withoutTheWifiPermissionTheSplashClosesAndGoesNowhere() {
        // an install whose manifest lacks CHANGE_WIFI_STATE (a normal permission: granted whenever requested)
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Overwrites the single entry in place; indexOf finds where CHANGE_WIFI_STATE is listed.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.CHANGE_WIFI_STATE)] = "none";

        // A plain launch with no extras.
        Activity splash = Robolectric.buildActivity(InitializeActivity.class).setup().get();

        // The splash finishes itself and starts nothing.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
