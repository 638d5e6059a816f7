/*
 * Tests the home screen with a camera stored for Wi-Fi only, using HomeTest's PhoneWithCloud rule
 * and openHome. The stored camera has an ssid, a bleProtocolVersion of -1 and no pairing key, and
 * no BleCamera ever connects. The test expects the remote release tile to be hidden, and a tile
 * tap to start the hand-over directly to the stored SSID.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen with a camera registered for Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class HomeWiFiCameraTest {

    @Rule
    public final HomeTest.PhoneWithCloud phone = new HomeTest.PhoneWithCloud();

    @Test
    public void aWiFiOnlyCameraHasNoRemoteReleaseAndATileGoesStraightToItsWiFi() {
        // As in HomeTest, the target joins serialNo and localName: "0000" and "Camera A3__WiFi"
        // give "0000_Camera A3__WiFi".
        MainActivity home = HomeTest.openHome(phone.app, "{serialNo:'0000',localName:'Camera A3__WiFi',productName:'Camera A3',ssid:'CAM-A3-0001',bleProtocolVersion:-1}",
                "0000_Camera A3__WiFi", "Camera A3");

        // isShown is false if the button or any of its parents is not visible.
        assertFalse(home.findViewById(R.id.remoteReleaseButton).isShown());
        Taps.tap(home.findViewById(R.id.liveViewButton));
        // No camera answers over Bluetooth here, so reaching the hand-over shows that the tile
        // skips any launch request.
        BleCamera.await("hand-over", () -> BleCamera.otherServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(WiFiHandOverService.class.getName())));
        assertEquals("CAM-A3-0001", WiFiHandOverRepository.INSTANCE.getTargetSSID());
    }

}
