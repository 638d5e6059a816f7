package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syreria.app.remoteshooter.notification.AWSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * J17, its download: the firmware that the cloud stand-in offers for a paired camera is downloaded
 * after the licence is agreed, and kept only when its SHA-256 matches the cloud's.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String FIRMWARE = "FWUP_A1_0110.DAT";

    private Application app;
    private CloudServer cloud;

    @Before
    public void aPhoneWithACameraAtFirmware100AndTheCloudsFirmwareInformation() throws Exception {
        cloud = CloudServer.start();
        app = CameraCard.phone();
        // as pairing over Bluetooth (J15) stores it
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera",
                "[{\"serialNo\":\"0001\",\"localName\":\"Camera A1\",\"productName\":\"Camera A1\","
                        + "\"firmwareVersion\":\"1.00\",\"bleProtocolVersion\":2}]").commit();
        // as the start-up download (J24, AWSDownloadTask) fetches it
        boolean[] fetched = new boolean[1];
        AWSUtil.GetInstance().initializeProperty();
        new Thread(() -> AWSUtil.GetInstance().getFWUpInfoFromAWS(error -> fetched[0] = true)).start();
        CameraCard.await("the firmware information", 20, () -> fetched[0]);
    }

    @After
    public void stopTheCloud() {
        cloud.stop();
    }

    @Test
    public void theFirmwareIsDownloadedAfterTheLicenceAndOffersTheUpdate() throws Exception {
        FirmwareUpSelectActivity screen = downloadAfterTheLicence();

        CameraCard.await("the update offered", 20, () -> row(screen).findViewById(R.id.buttonFWUpSelectUpdate).isShown());
        File saved = new File(PhotoGateUtil.getFirmwareUpdateInfo().get(0).strSaveDir, FIRMWARE);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "cloud", "camera_fw", FIRMWARE)), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aDownloadThatDoesNotMatchItsChecksumIsDeleted() throws Exception {
        // the checksum that the cloud published is not that of the file it serves
        List<FWUpInfo> info = PhotoGateUtil.getFirmwareUpdateInfo();
        info.get(0).strSHA256 = info.get(0).strSHA256.replace('5', '6');
        PhotoGateUtil.setFirmwareUpdateInfo(info);

        FirmwareUpSelectActivity screen = downloadAfterTheLicence();

        CameraCard.await("the download error", 20,
                () -> CameraCard.dialogTexts(screen).contains(app.getString(R.string.FIRMWARE_DOWNLOAD_FAILED)));
        String saveDir = PhotoGateUtil.getFirmwareUpdateInfo().get(0).strSaveDir;
        assertFalse(new File(saveDir, FIRMWARE).exists());
        assertFalse(row(screen).findViewById(R.id.buttonFWUpSelectUpdate).isShown());
    }

    /** Opens the firmware screen from Settings, taps Download on the camera's row and agrees. */
    private FirmwareUpSelectActivity downloadAfterTheLicence() throws InterruptedException {
        Intent it = new Intent(app, FirmwareUpSelectActivity.class);
        it.putExtra(FirmwareUpSelectActivity.SCREEN_MOVE_PARAMETER, SettingsActivity.class.getName());
        FirmwareUpSelectActivity screen = CameraCard.show(FirmwareUpSelectActivity.class, it);
        // the screen asks BTManagerService for the paired cameras; the phone starts the service
        Intent ask = shadowOf(app).getNextStartedService();
        assertEquals("getPairingCamera", ask.getAction());
        Robolectric.buildService(BTManagerService.class, ask).create().startCommand(0, 1);
        CameraCard.await("the camera's row", 20, () -> row(screen) != null);

        CameraCard.tap(row(screen).findViewById(R.id.buttonFWUpSelectDownload));
        CameraCard.await("the licence", 10, () -> screen.findViewById(R.id.layoutFirmwareUpLicense).isShown());
        CameraCard.tap(screen.findViewById(R.id.buttonFirmwareUpdateAgree));
        return screen;
    }

    private static View row(FirmwareUpSelectActivity screen) {
        ListView list = screen.findViewById(R.id.listViewFirmwareUpSelect);
        return list.getAdapter() != null && list.getChildCount() == 1 ? list.getChildAt(0) : null;
    }
}
