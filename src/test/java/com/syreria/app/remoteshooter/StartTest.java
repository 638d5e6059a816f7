package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensTheSplashThroughTheApplicationThenAsksForTheRegion() {
        List<Activity> shown = PhoneHost.launch();

        Activity splash = shown.get(0);
        assertTrue(splash instanceof InitializeActivity);
        assertTrue(splash.getApplication() instanceof RemoteshooterApplication);
        assertTrue(splash.findViewById(R.id.rootInitialize) != null);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.appServiceTermAgreementView).getVisibility());
        // a fresh install has no region yet
        assertTrue(shown.get(1) instanceof ResidenceActivity);
    }
}
