package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.camera_registration.CheckCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.PairingCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectCategoryActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectSubCategoryActivity;
import com.syreria.app.remoteshooter.camera_registration.StartPairingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera registration wizard, from the category list to a paired camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraRegistrationTest {

    private Application app;

    @Before
    public void phone() {
        // Each test starts from the phone that HomeTest prepares.
        app = HomeTest.phoneWithRegion();
    }

    @Test
    public void theWizardRegistersTheCameraPickedFromTheDetectedList() {
        Activity screen = pick("Camera A1");
        // From the check screen, buttonSetting leads on to the pairing start for a Bluetooth
        // model.
        Taps.tap(screen.findViewById(R.id.buttonSetting));
        screen = Taps.next();
        assertTrue(screen instanceof StartPairingActivity);
        Taps.tap(screen.findViewById(R.id.buttonNext));
        Activity pairing = Taps.next();
        assertTrue(pairing instanceof PairingCameraActivity);

        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "1234", "CAMA1", "Camera A1", "CAM-A1-0001");
        // Advertises only once the pairing screen has a scan running, so that the scan sees the
        // advertisement.
        BleCamera.await("pairing scan", () -> !shadowOf(BleCamera.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x02, 9, 8, 7, 6));
        ListView detected = pairing.findViewById(R.id.listDetectedCamera);
        // Waits until the first row of the detected list shows the camera's local name.
        BleCamera.await("listed", () -> detected.getAdapter() != null && Taps.texts(detected.getAdapter().getView(0, null, detected)).contains("CAMA1"));
        Taps.tapRow(detected, "CAMA1");
        // layoutComplete becomes visible once pairing has finished.
        BleCamera.await("paired", () -> pairing.findViewById(R.id.layoutComplete).getVisibility() == View.VISIBLE);

        assertEquals("Camera A1", PhotoGateUtil.getPairedCameraInformations().get(0).productName);
        // The stored serial joins the camera's serial and local name with an underscore: "1234"
        // and "CAMA1" give "1234_CAMA1".
        assertEquals("1234_CAMA1", PhotoGateUtil.getCurrentBLETargetSerial(app));
        Taps.tap(pairing.findViewById(R.id.buttonNext));
        assertTrue(Taps.next() instanceof SelectPairingActivity);
    }

    @Test
    public void anEleventhBluetoothCameraIsRefusedWhileWiFiOnlyCamerasDoNotCount() {
        // 9 Bluetooth and 3 Wi-Fi-only cameras, 12 in all, still let pairing start, so Wi-Fi-only
        // entries are not counted.
        store(9, 3);
        Activity start = Robolectric.buildActivity(StartPairingActivity.class, new Intent(app, StartPairingActivity.class)).setup().get();
        Taps.tap(start.findViewById(R.id.buttonNext));
        assertTrue(Taps.next() instanceof PairingCameraActivity);

        // With 10 Bluetooth cameras stored, the next tap starts nothing and the limit dialog is
        // added instead.
        store(10, 0);
        start = Robolectric.buildActivity(StartPairingActivity.class, new Intent(app, StartPairingActivity.class)).setup().get();
        Taps.tap(start.findViewById(R.id.buttonNext));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(((AppCompatActivity) start).getSupportFragmentManager().findFragmentByTag("ERR_LIMIT_REGISTER").isAdded());
    }

    @Test
    public void aWiFiOnlyModelIsRegisteredWithoutPairing() {
        Activity check = pick("Camera A3");
        Taps.tap(check.findViewById(R.id.buttonSetting));
        // There is no pairing screen here. Registration follows the tap on other threads, so the
        // test waits for the stored target.
        BleCamera.await("registered", () -> PhotoGateUtil.getCurrentBLETargetSerial(app) != null);

        // A Wi-Fi-only camera is stored with serial "0000" and a local name with the __WiFi
        // suffix, unlike the Bluetooth case.
        assertEquals("0000_Camera A3__WiFi", PhotoGateUtil.getCurrentBLETargetSerial(app));
        assertEquals("Camera A3", PhotoGateUtil.getPairedCameraInformations().get(0).productName);
        assertTrue(Taps.next() instanceof SelectPairingActivity);
    }

    /** Opens the wizard as the app does and picks the camera's category, sub-category and row. */
    private Activity pick(String camera) {
        // The category manager is a singleton; resetting its index keeps a previous test's choice
        // from selecting the wrong list.
        CategoryCameraInfoManager.getInstance().resetCategoryIndex();
        Activity screen = Robolectric.buildActivity(SelectCategoryActivity.class, new Intent(app, SelectCategoryActivity.class)).setup().get();
        // Rows are tapped by their text, so these names must match what the lists show.
        Taps.tapRow(screen.findViewById(R.id.listCategory), "System cameras");
        screen = Taps.next();
        assertTrue(screen instanceof SelectSubCategoryActivity);
        Taps.tapRow(screen.findViewById(R.id.listCategory), "Interchangeable-lens cameras");
        screen = Taps.next();
        assertTrue(screen instanceof SelectCameraActivity);
        Taps.tapRow(screen.findViewById(R.id.listCamera), camera);
        screen = Taps.next();
        assertTrue(screen instanceof CheckCameraActivity);
        return screen;
    }

    /** Stores ble Bluetooth cameras and wifi Wi-Fi-only cameras as registered. */
    private void store(int ble, int wifi) {
        // Builds the list as single-quoted JSON. For example, store(1, 1) gives
        // [{serialNo:'1000',localName:'CAM0',productName:'Camera
        // A1'},{serialNo:'0001',localName:'Camera A3__WiFi',productName:'Camera A3'}].
        StringBuilder cameras = new StringBuilder("[");
        for (int i = 0; i < ble + wifi; i++) {
            // Indexes below ble are Bluetooth entries; the rest, numbered on from ble, are
            // Wi-Fi-only.
            cameras.append(i == 0 ? "" : ",").append(i < ble
                    ? "{serialNo:'10" + i + "0',localName:'CAM" + i + "',productName:'Camera A1'}"
                    : "{serialNo:'000" + i + "',localName:'Camera A3__WiFi',productName:'Camera A3'}");
        }
        // Replaces the whole stored list. commit writes it synchronously, so the next screen built
        // reads it.
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera", cameras + "]").commit();
    }
}
