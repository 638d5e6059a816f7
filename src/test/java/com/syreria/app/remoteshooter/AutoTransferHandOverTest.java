/*
 * Runs auto transfer with no Wi-Fi connection set on the phone: after the connected camera
 * notifies its AP state and then a transfer, the app must start WiFiHandOverService aimed at the
 * camera's SSID.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto transfer when the phone is not on the camera's Wi-Fi yet: the app hands over to it first. */
@RunWith(RobolectricTestRunner.class)
public class AutoTransferHandOverTest {

    @Rule
    public final HomeTest.PhoneWithCloud phone = new HomeTest.PhoneWithCloud();

    @Test
    public void theTransferNotificationHandsThePhoneOverToTheCamerasWiFi() {
        MainActivity home = HomeTest.openHome(phone.app, HomeTest.CAMERA_A1, "1234_CAMA1", "Camera A1");
        BleCamera camera = HomeTest.connectCameraA1(home);
        camera.notify(BleCamera.AP_STATE, 3);
        camera.notify(BleCamera.TRANSFER_STATE, 1);
        // The hand-over service is never run; BleCamera.runService only collects its start intent
        // into otherServices.
        BleCamera.await("hand-over", () -> BleCamera.otherServices.stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(WiFiHandOverService.class.getName())));
        assertEquals("CAM-A1-0001", WiFiHandOverRepository.INSTANCE.getTargetSSID());
    }
}
