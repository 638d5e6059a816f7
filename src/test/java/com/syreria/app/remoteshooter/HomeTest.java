/*
 * Tests the home screen with a stored Bluetooth camera. The PhoneWithCloud rule prepares a phone
 * with a chosen region and location on, and runs a CloudServer around each test. openHome stores
 * the paired camera, brings up BTManagerService, builds MainActivity and waits for the camera's
 * name in the title. connectCameraA1 then makes a BleCamera advertise and waits until the tiles
 * are enabled and the phone has read the transfer state. HomeWiFiCameraTest reuses these static
 * helpers.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen with a registered Bluetooth camera: its title, its function tiles and a
 * launch. HomeWiFiCameraTest has the Wi-Fi-only camera (its own process: the app keeps the home
 * screen's state in process-wide objects).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final PhoneWithCloud phone = new PhoneWithCloud();

    /** The phone with a region chosen, and the cloud stand-in serving while a test runs. */
    static class PhoneWithCloud extends ExternalResource {
        /**
         * Set in before, so it holds a value only while a test runs.
         */
        Application app;
        private CloudServer cloud;

        @Override
        protected void before() throws Exception {
            app = phoneWithRegion();
            cloud = CloudServer.start();
        }

        @Override
        protected void after() {
            // ExternalResource calls after even when the test fails, so the server never outlives
            // its test.
            cloud.stop();
        }
    }

    /** A phone whose user chose a region and has location services on. */
    static Application phoneWithRegion() {
        Application app = BleCamera.phone();
        // commit writes synchronously, so the region is stored before any screen reads it.
        app.getSharedPreferences("selectResidence", Context.MODE_PRIVATE).edit().putString("selectResidence", "noneuro").commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        return app;
    }

    @Test
    public void aConnectedCameraEnablesItsTilesAndATileAsksTheCameraToStartThenHandsOverToItsWiFi() {
        // The target is serialNo, an underscore, then localName from CAMERA_A1: "1234" and "CAMA1"
        // give "1234_CAMA1".
        MainActivity home = openHome(phone.app, CAMERA_A1, "1234_CAMA1", "Camera A1");
        BleCamera camera = connectCameraA1(home);

        // These tiles are checked only after connectCameraA1 has returned, once the camera is
        // connected.
        for (int tile : new int[] {R.id.photoReceiverButton, R.id.photoViewerButton, R.id.liveViewButton}) {
            assertTrue(home.findViewById(tile).isEnabled());
        }

        Taps.tap(home.findViewById(R.id.photoReceiverButton));
        // The tap first writes a launch request to the camera, and the request's first write must
        // be the two bytes 1 and 0.
        BleCamera.await("launch request", () -> !camera.written(BleCamera.LAUNCH).isEmpty());
        assertArrayEquals(new byte[] {1, 0}, camera.written(BleCamera.LAUNCH).get(0));
        // The hand-over to Wi-Fi starts only after the camera reports its access-point state, and
        // it targets the SSID given as the fifth constructor argument in connectCameraA1.
        camera.notify(BleCamera.AP_STATE, 1);
        BleCamera.await("hand-over", () -> BleCamera.otherServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(WiFiHandOverService.class.getName())));
        assertEquals("CAM-A1-0001", WiFiHandOverRepository.INSTANCE.getTargetSSID());
    }

    @Test
    public void bluetoothTurnedOffAndOnWithNoCameraRegisteredLeavesTheHomeScreenUp() {
        // The extra marks the launch as coming from the splash, as in openHome, but no camera is
        // stored.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(phone.app, MainActivity.class).putExtra("launchFromInitializedActivity", true)).setup().get();
        for (String change : new String[] {"terminalBTSettingTurnOff", "terminalBTSettingTurnOn"}) {
            // as BTManagerService tells of the phone's Bluetooth setting
            phone.app.sendBroadcast(new Intent(change).setPackage(phone.app.getPackageName()));
            // Idling runs the receivers' queued work before the next change is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(home.isFinishing());
    }

    /** Camera A1 as the pairing stores it, with its pairing key. */
    static final String CAMERA_A1 = "{serialNo:'1234',localName:'CAMA1',productName:'Camera A1',byPairingKey:[9,8,7,6]}";

    /** Camera A1 advertising to the home screen, once it has connected and its connection has settled. */
    static BleCamera connectCameraA1(MainActivity home) {
        // The last argument is the camera's SSID, which the hand-over is later expected to target.
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "1234", "CAMA1", "Camera A1", "CAM-A1-0001");
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x00));
        BleCamera.await("tiles enabled", () -> home.findViewById(R.id.remoteReleaseButton).isEnabled());
        // the connection ends with the phone reading the camera's transfer state
        BleCamera.await("connection settled", () -> camera.read(BleCamera.TRANSFER_STATE));
        return camera;
    }

    /**
     * The app's start: the stored camera, the background service, then home from the splash,
     * until its title shows the camera.
     */
    static MainActivity openHome(Application app, String storedCamera, String target, String title) {
        // The pairing store holds a JSON array, so the single camera is wrapped in brackets.
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera", "[" + storedCamera + "]").commit();
        // The target must be the stored camera's serialNo and localName joined by an underscore,
        // or the title never shows the camera.
        PhotoGateUtil.setCurrentBLETarget(app, target);
        // Robolectric's startService only records the Intent, so BleCamera.runService follows it
        // before the home screen is built.
        app.startService(new Intent(app, BTManagerService.class));
        BleCamera.runService();
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("launchFromInitializedActivity", true)).setup().get();
        // The title may fill in after setup, so this waits for it instead of asserting at once.
        BleCamera.await("title", () -> PhoneHost.visibleTexts(home.findViewById(R.id.screenTitle)).contains(title));
        return home;
    }
}
