/*
 * Drives the region screen through Robolectric in its two modes. Opened with a NextScreen extra,
 * it saves the chosen region code and moves to the screen named there. Opened with none, it is the
 * first start: it refuses to go on until a region is picked, then restarts the app from the
 * splash. A FirebaseAnalytics shadow records the collection flag the screen sets, so each test can
 * read whether analytics was switched off or on. The region code, the update-check flag and that
 * analytics flag outlive a single screen, so each test sets the values it later reads.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syreria.app.remoteshooter.camera_registration.SelectCameraActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The region screen (ResidenceActivity): the choice, the stored code, analytics, the next screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResidenceTest.AnalyticsHost.class)
public class ResidenceTest {

    /** Firebase Analytics as the host sees it: whether the app lets it collect. */
    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsHost {
        /**
         * Boolean rather than boolean so that null means the setter was never called; static so
         * the test can read it without a handle on the shadow instance.
         */
        static Boolean collectionEnabled;

        /**
         * The real method body does not run here; the flag is only recorded.
         */
        @Implementation
        protected void setAnalyticsCollectionEnabled(boolean enabled) {
            collectionEnabled = enabled;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fromSettingsTheStoredRegionIsShownAndANewChoiceIsSavedWithAnalyticsOff() {
        Utils.INSTANCE.setResidenceCode(app, "noneuro");
        // Marks the forced-update info as already fetched, so a true flag at the end can only come
        // from choosing a new region.
        AWSUtil.GetInstance().setUpdateInfoFinishTime();
        Activity residence = open("SettingsActivity");
        // The stored "noneuro" shows as the Other row checked and the Europe row unchecked.
        assertEquals(R.drawable.radio_on, radioIn(residence, R.id.btnViewOther));
        assertEquals(R.drawable.radio_off, radioIn(residence, R.id.btnViewEurope));

        residence.findViewById(R.id.btnViewEurope).performClick();
        assertEquals(R.drawable.radio_on, radioIn(residence, R.id.btnViewEurope));
        assertEquals(R.drawable.radio_off, radioIn(residence, R.id.btnViewOther));
        Taps.tap(residence.findViewById(R.id.buttonNext));

        assertEquals("euro", Utils.INSTANCE.getCountryCode(app));
        // Choosing "euro" switches collection off; the first-start test shows "noneuro" switching
        // it on.
        assertEquals(false, AnalyticsHost.collectionEnabled);
        // the forced-update check runs again for the new region
        assertTrue(AWSUtil.isReacquisitionUpdateInfo());
        // back to Settings, which is below
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(residence.isFinishing());
    }

    @Test
    public void theRegistrationScreensGoOnToTheScreenTheyNamed() {
        // The region is already set, so Next only has to route by the NextScreen extra.
        Utils.INSTANCE.setResidenceCode(app, "euro");

        Taps.tap(open("SelectCameraActivity").findViewById(R.id.buttonNext));
        assertEquals(SelectCameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Taps.tap(open("SelectSubCategoryActivity").findViewById(R.id.buttonNext));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is told by this extra that the registration flow launched it.
        assertTrue(next.getBooleanExtra("launchFromInitializedActivity", false));
        // Exactly one screen is started, so a second poll finds nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void atTheFirstStartNextWaitsForAChoiceThenStartsTheAppAgainWithAnalyticsOn() {
        // A null NextScreen selects the first-start mode.
        Activity residence = open(null);

        Taps.tap(residence.findViewById(R.id.buttonNext));
        // With no row chosen, Next stores nothing: the code stays empty and the screen stays open.
        assertEquals("", Utils.INSTANCE.getCountryCode(app));
        assertFalse(residence.isFinishing());

        residence.findViewById(R.id.btnViewOther).performClick();
        Taps.tap(residence.findViewById(R.id.buttonNext));
        assertEquals("noneuro", Utils.INSTANCE.getCountryCode(app));
        assertEquals(true, AnalyticsHost.collectionEnabled);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(InitializeActivity.class.getName(), restart.getComponent().getClassName());
        // Masks the one bit, since other flags may be set with it; CLEAR_TASK drops the old task
        // so the splash starts afresh.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private Activity open(String nextScreen) {
        Intent intent = new Intent(app, ResidenceActivity.class).putExtra("NextScreen", nextScreen);
        return Robolectric.buildActivity(ResidenceActivity.class, intent).setup().get();
    }

    /** The picture of the radio that the user sees in a row. */
    private static int radioIn(Activity residence, int row) {
        // Each row is a ViewGroup whose first child is the radio ImageView; the resource the
        // drawable was created from tells which picture is shown.
        ImageView radio = (ImageView) ((ViewGroup) residence.findViewById(row)).getChildAt(0);
        return shadowOf(radio.getDrawable()).getCreatedFromResId();
    }
}
