/*
 * Robolectric tests of TutorialActivity, run with the app's requested permissions granted first.
 * The first test pages through with Next, Back, Skip and Start, checking the pager position and
 * which buttons are visible at each step. The second denies background location and follows the
 * non-cancelable warning dialog to the system screen for the app's details.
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
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.syreria.app.remoteshooter.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tutorial that follows the terms: five pages, Next, Skip, and Start, which returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextTurnsThePagesSkipGoesToTheLastAndStartReturnsOk() {
        // With every permission granted, no warning dialog may appear; the test checks this after
        // the build.
        PhoneHost.grantRequestedPermissions(app);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pagerTutorial);
        View start = tutorial.findViewById(R.id.buttonStart);
        assertEquals(5, pager.getAdapter().getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The page index is asserted straight after the click, so the pager must move without a
        // looper idle.
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Start stays hidden on every page but the last.
        assertEquals(View.INVISIBLE, start.getVisibility());
        // back does not leave the tutorial
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());

        tutorial.findViewById(R.id.buttonSkip).performClick();
        ShadowLooper.idleMainLooper();
        // Index 4 is the last of the five pages, so Skip jumps straight to the end.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.buttonSkip).getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.buttonNext).getVisibility());

        // Taps.tap uses the touch path if Start is a CustomButton and a click otherwise.
        Taps.tap(start);
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void withoutBackgroundLocationTheTutorialOffersTheAppSettings() {
        PhoneHost.grantRequestedPermissions(app);
        // The denial comes after granting everything, so background location is the only
        // permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Robolectric.buildActivity(TutorialActivity.class).setup();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Because the dialog cannot be cancelled, its positive button is the only way out.
        assertFalse(shadowOf(warning).isCancelable());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The data URI names this app's own package, so the settings screen opens on this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
