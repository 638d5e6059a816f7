package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syreria.app.remoteshooter.notification.AWSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware that the cloud stand-in offers for a paired camera is downloaded after the
 * licence is agreed, and kept only when its SHA-256 matches the cloud's; Update asks the camera
 * over Bluetooth, which opens its Wi-Fi, and the file goes to the camera stand-in's card.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String FIRMWARE = "FWUP0110.DAT";

    private Application app;
    private CloudServer cloud;

    @Before
    public void aPhoneWithACameraAtFirmware100AndTheCloudsFirmwareInformation() throws Exception {
        cloud = CloudServer.start();
        HomeTest.phoneWithRegion();   // the phone as its home screen finds it, with Bluetooth on
        app = CameraCard.phone();
        pairAndFetch("1.00");
    }

    /** Stores the camera at the given firmware version and fetches the cloud's firmware information. */
    private void pairAndFetch(String firmwareVersion) throws InterruptedException {
        // as pairing over Bluetooth stores it
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera",
                "[{\"serialNo\":\"0001\",\"localName\":\"Camera A1\",\"productName\":\"Camera A1\","
                        + "\"firmwareVersion\":\"" + firmwareVersion + "\",\"bleProtocolVersion\":2,\"byPairingKey\":[9,8,7,6]}]").commit();
        // as the start-up download (AWSDownloadTask) fetches it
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
    public void aCameraThatGivesItsVersionInThreePartsIsOfferedTheUpdateToo() throws Exception {
        PhotoGateUtil.setFirmwareUpdateInfo(new ArrayList<>());
        pairAndFetch("1.00.00");   // the form that the camera itself gives (AWSUtil.getFWBodyInfo)

        FirmwareUpSelectActivity screen = openTheFirmwareScreen();
        assertTrue(row(screen).findViewById(R.id.buttonFWUpSelectDownload).isShown());
    }

    @Test
    public void withNoFirmwareInformationACameraDisconnectingLeavesTheScreenUp() throws Exception {
        app.getSharedPreferences("FWUpInfo", Context.MODE_PRIVATE).edit().clear().commit();
        Intent it = new Intent(app, FirmwareUpSelectActivity.class);
        it.putExtra(FirmwareUpSelectActivity.SCREEN_MOVE_PARAMETER, SettingsActivity.class.getName());
        FirmwareUpSelectActivity screen = CameraCard.show(FirmwareUpSelectActivity.class, it);

        // as BTManagerService tells of a camera that went out of reach
        app.sendBroadcast(new Intent("receiveDisconnect").setPackage(app.getPackageName())
                .putExtra("BLEPairingCameraObj", new ArrayList<BTCameraData>()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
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
        FirmwareUpSelectActivity screen = openTheFirmwareScreen();
        CameraCard.tap(row(screen).findViewById(R.id.buttonFWUpSelectDownload));
        CameraCard.await("the licence", 10, () -> screen.findViewById(R.id.layoutFirmwareUpLicense).isShown());
        CameraCard.tap(screen.findViewById(R.id.buttonFirmwareUpdateAgree));
        return screen;
    }

    /** Opens the firmware screen from Settings, until it lists the camera. */
    private FirmwareUpSelectActivity openTheFirmwareScreen() throws InterruptedException {
        Intent it = new Intent(app, FirmwareUpSelectActivity.class);
        it.putExtra(FirmwareUpSelectActivity.SCREEN_MOVE_PARAMETER, SettingsActivity.class.getName());
        FirmwareUpSelectActivity screen = CameraCard.show(FirmwareUpSelectActivity.class, it);
        // the screen asks BTManagerService for the paired cameras; the phone starts the service
        assertEquals("getPairingCamera", shadowOf(app).peekNextStartedService().getAction());
        BleCamera.runService();
        CameraCard.await("the camera's row", 20, () -> row(screen) != null);
        return screen;
    }

    @Test
    public void updateSendsTheFirmwareToTheCameraOverItsWiFi() throws Exception {
        File card = CameraCard.insert("Camera A1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("CAM-A1-0001".getBytes()).build());
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "0001", "Camera A1", "Camera A1", "CAM-A1-0001");
        FirmwareUpActivity transfer = updateAfterTheDownload(camera);

        // the camera takes the request, then opens its access point for the transfer
        camera.notify(BleCamera.FW_UPDATE_STATE, 1);
        BleCamera.await("the Wi-Fi launch", () -> !camera.written(BleCamera.LAUNCH).isEmpty());
        assertArrayEquals(new byte[] {5, 0}, camera.written(BleCamera.LAUNCH).get(0));
        camera.notify(BleCamera.AP_STATE, 1);

        View done = transfer.findViewById(R.id.buttonFirmwareUpdateCompleteOK);
        BleCamera.await("the transfer's end", done::isShown);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "cloud", "camera_fw", FIRMWARE)),
                Files.readAllBytes(new File(card, "FUP_FILE.DAT").toPath()));
        assertEquals(app.getString(R.string.FIRMWARE_FIRMWARE) + " " + app.getString(R.string.FIRMWARE_UPDATE_COMPLETE),
                ((TextView) transfer.findViewById(R.id.textFirmwareUpdateState)).getText().toString());
    }

    @Test
    public void aCameraThatRefusesTheUpdateTellsWhyAndTheTransferScreenCloses() throws Exception {
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "0001", "Camera A1", "Camera A1", "CAM-A1-0001");
        FirmwareUpActivity transfer = updateAfterTheDownload(camera);

        camera.notify(BleCamera.FW_UPDATE_STATE, 64);   // its battery is too low
        BleCamera.await("the reason", () -> CameraCard.dialogTexts(transfer).containsAll(List.of(
                app.getString(R.string.FIRMWARE_BATTERY_IS_INSUFFICIENT), app.getString(R.string.FIRMWARE_USE_FULL_BATTERY))));
        DialogFragment reason = (DialogFragment) transfer.getSupportFragmentManager().findFragmentByTag("FwUpdateStateErrorDialog");
        Taps.tapButton(reason.getDialog().getWindow().getDecorView(), app.getString(R.string.COMMON_OK));
        BleCamera.await("the transfer screen closed", transfer::isFinishing);
        assertEquals(FirmwareUpSelectActivity.RESULT_STAY, shadowOf(transfer).getResultCode());
    }

    /**
     * The home screen connects the camera (firmware 1.00) over Bluetooth; Settings → Firmware
     * downloads 1.10 and Update opens the transfer screen, which sends the camera its request.
     */
    private FirmwareUpActivity updateAfterTheDownload(BleCamera camera) throws InterruptedException {
        PhotoGateUtil.setCurrentBLETarget(app, "0001_Camera A1");
        app.startService(new Intent(app, BTManagerService.class));
        BleCamera.runService();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("launchFromInitializedActivity", true)).setup();
        camera.characteristic(BleCamera.FIRMWARE).setValue("1.00");
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x00));
        BleCamera.await("connection settled", () -> camera.read(BleCamera.TRANSFER_STATE));
        home.pause().stop();
        BleCamera.runService();   // what the home screen started last (its update dialog's changeAutoTransfer)

        FirmwareUpSelectActivity screen = downloadAfterTheLicence();
        View update = row(screen).findViewById(R.id.buttonFWUpSelectUpdate);
        BleCamera.await("the update offered", () -> update.isShown() && update.isEnabled());
        CameraCard.tap(update);
        Intent[] next = new Intent[1];
        BleCamera.await("the transfer screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        FirmwareUpActivity transfer = CameraCard.show(FirmwareUpActivity.class, next[0]);
        BleCamera.await("the update request", () -> !camera.written(BleCamera.FW_UPDATE_REQUEST).isEmpty());
        return transfer;
    }

    private static View row(FirmwareUpSelectActivity screen) {
        ListView list = screen.findViewById(R.id.listViewFirmwareUpSelect);
        return list.getAdapter() != null && list.getChildCount() == 1 ? list.getChildAt(0) : null;
    }
}
