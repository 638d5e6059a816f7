/*
 * Tests GPSInfoSenderActivity sending the phone's position to a camera. The @Before step turns on
 * the GPS provider and marks the Wi-Fi hand-over as complete, as if MainActivity had joined the
 * camera. The first test simulates a fix, inserts a camera card, connects and shows the screen,
 * then reads the card's gps.log and waits for the end toast. The second test gives no fix and
 * expects the failure toast and no log.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The phone's position goes to the camera (the camera stand-in logs each one to gps.log). */
@RunWith(RobolectricTestRunner.class)
public class LocationAssistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void locationOnAndThePhoneOnTheCamerasNetwork() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // MainActivity's hand-over joined the camera's access point before the function began
        WiFiHandOverRepository.INSTANCE.getHandOverState().setValue(HandOverState.HandOverComplete);
    }

    @Test
    public void thePhonesPositionReachesTheCamera() throws Exception {
        File card = CameraCard.insert("Camera A1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        here.setAltitude(12.5);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the GPS provider before the screen asks for a
        // position.
        shadowOf(locations).simulateLocation(here);

        CameraCard.show(GPSInfoSenderActivity.class, CameraCard.connect(2));

        File log = new File(card, "gps.log");
        // The log appears only once the camera has accepted a position, so its existence is the
        // signal to read it.
        CameraCard.await("the position on the camera", 30, log::exists);
        List<String> lines = Files.readAllLines(log.toPath());
        // Exactly one line means exactly one position reached the camera.
        assertEquals(1, lines.size());
        // Degrees become degrees and minutes: 35.5 gives 35° 30' as 3530.000000,N, and 139.25
        // gives 139° 15' as 13915.000000,E. The altitude 12.5 is padded to 00012.50,M.
        assertTrue(lines.get(0), lines.get(0).startsWith("3530.000000,N\t13915.000000,E\t00012.50,M\t"));
        CameraCard.await("the sent message", 10, () -> app.getString(R.string.GPS_SENDER_END).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAFixNothingIsSetOnTheCameraAndThePhoneSaysSo() throws Exception {
        File card = CameraCard.insert("Camera A1");

        CameraCard.show(GPSInfoSenderActivity.class, CameraCard.connect(2));

        // the app waits up to 10 s for a position
        CameraCard.await("the failure message", 30,
                () -> app.getString(R.string.ERROR_FAILED_TO_SEND_GPSINFO).equals(ShadowToast.getTextOfLatestToast()));
        // Checked after the failure toast, once the sender has given up, so a late write cannot
        // slip in after the check.
        assertFalse(new File(card, "gps.log").exists());
    }
}
