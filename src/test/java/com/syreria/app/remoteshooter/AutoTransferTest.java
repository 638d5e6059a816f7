/*
 * Checks that a transfer notification from a connected camera brings its images to the phone when
 * the phone's Wi-Fi already reports the camera's SSID. Setup writes two JPEGs into a temporary
 * folder and names that folder, a model and a mode in system properties. The test then starts a
 * CloudServer, opens home with Camera A1, notifies AP state and then transfer state, waits for two
 * received images and counts the media-store inserts.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Auto transfer: the camera's transfer-state notification brings its reserved images to the phone. */
@RunWith(RobolectricTestRunner.class)
public class AutoTransferTest {

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Application app;

    @Before
    public void cameraWithTwoReservedImages() throws Exception {
        for (String name : new String[] {"DSCF0001.JPG", "DSCF0002.JPG"}) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(card.getRoot(), name));
        }
        System.setProperty("camera.images", card.getRoot().getPath());
        System.setProperty("camera.model", "Camera A1");
        System.setProperty("camera.mode", "18");
        app = HomeTest.phoneWithRegion();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void theTransferNotificationBringsTheReservedImagesWhileThePhoneIsOnTheCamerasWiFi() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            // The connection info carries CAM-A1-0001, the camera's SSID; this is what separates
            // this test from the hand-over test, where no connection info is set.
            shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("CAM-A1-0001".getBytes()).build());
            MainActivity home = HomeTest.openHome(app, HomeTest.CAMERA_A1, "1234_CAMA1", "Camera A1");
            BleCamera camera = HomeTest.connectCameraA1(home);
            camera.notify(BleCamera.AP_STATE, 3);
            camera.notify(BleCamera.TRANSFER_STATE, 1);
            BleCamera.await("received", () -> BTManagerRepository.INSTANCE.getReceivedCount() == 2);

            // Counts only inserts into the external images table, so the two card files must
            // produce exactly two saved rows.
            long saved = shadowOf(app.getContentResolver()).getInsertStatements().stream()
                    .filter(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count();
            assertEquals(2, saved);
        } finally {
            cloud.stop();
        }
    }
}
