/*
 * Exercises BTManagerService against BleCamera fakes. Each test starts the service with an intent
 * through send, lets BleCamera.runService deliver it, advertises one or more cameras into the
 * running scan, and waits with BleCamera.await on broadcasts caught by listen or on what the
 * camera recorded. The tests cover pairing and the writes that follow it, where the pairing key
 * sits in manufacturer data, reconnecting a stored camera, and the separate scan for red cameras.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The Bluetooth LE background service (scan, pair, sync) against a camera on the shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private Application app;

    @Before
    public void phone() {
        app = BleCamera.phone();
    }

    @Test
    public void pairsWithTheAdvertisedCameraThenSyncsDateAndLocationToIt() {
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "1234", "CAMA1", "Camera A1", "CAM-A1-0001");
        List<Intent> found = listen("RECIEVE_SDP_FIND");
        send("startPairingScan", null, null);
        // An advertisement sent before the service has a scan running would be lost, since
        // advertise reaches only active scans.
        BleCamera.await("pairing scan", () -> !shadowOf(BleCamera.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Data type 0x02 has bit 1 set, so the key 9, 8, 7, 6 follows it directly.
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x02, 9, 8, 7, 6));
        BleCamera.await("detected", () -> !found.isEmpty());
        // The advertised name 1234CAMA1 is reported as the 4-character serial, an underscore and
        // the local name.
        assertEquals(Arrays.asList("1234_CAMA1"), found.get(0).getStringArrayListExtra("BLEDetectedCameraSerialNumber"));

        send("pairingRegister", "SerialNumber", "1234_CAMA1");
        BleCamera.await("paired", () -> PhotoGateUtil.getPairedCameraInformations() != null);
        BTManagerService.BTCameraInfo stored = PhotoGateUtil.getPairedCameraInformations().get(0);
        assertEquals("1234_CAMA1", stored.serialNo);
        assertEquals("Camera A1", stored.productName);
        assertEquals("CAM-A1-0001", stored.ssid);
        assertArrayEquals(new byte[] {9, 8, 7, 6}, camera.written(BleCamera.PAIRING_KEY).get(0));
        // The name set in BleCamera.phone, written with a terminating NUL byte.
        assertEquals("Phone-1234\0", new String(camera.written(BleCamera.PHONE_NAME).get(0)));

        // Notifications are sent only after the phone has read the transfer state, which the test
        // takes as the end of its connection setup.
        BleCamera.await("connection settled", () -> camera.read(BleCamera.TRANSFER_STATE));
        camera.notify(BleCamera.DATE_SYNC, 1);
        BleCamera.await("date written", () -> !camera.written(BleCamera.DATE_TIME).isEmpty());
        // The date write begins with the year as a little-endian 16-bit value.
        ByteBuffer date = ByteBuffer.wrap(camera.written(BleCamera.DATE_TIME).get(0)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getShort());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        camera.notify(BleCamera.LOCATION_SYNC, 1);
        BleCamera.await("location written", () -> !camera.written(BleCamera.LOCATION).isEmpty());
        ByteBuffer location = ByteBuffer.wrap(camera.written(BleCamera.LOCATION).get(0)).order(ByteOrder.LITTLE_ENDIAN);
        // Coordinates go as little-endian ints in units of 1e-7 degree, latitude first: 35.5 gives
        // 355000000 and 139.25 gives 1392500000.
        assertEquals(355000000, location.getInt());
        assertEquals(1392500000, location.getInt());
    }

    @Test
    public void aPairingScanTakesTheKeyAfterTheOptionBytesAndIgnoresAdvertisementsWithoutAKey() {
        send("startPairingScan", null, null);
        BleCamera.await("pairing scan", () -> !shadowOf(BleCamera.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        BleCamera noKey = new BleCamera("0A:00:00:00:00:02", "2222", "NOKEY", "Camera A1", "");
        // 0x00 carries no key, and 0x02 followed by only two bytes is too short; neither camera
        // may be detected.
        noKey.advertise(noKey.advertisement(BleCamera.INFO, 0x00, 9, 8, 7, 6));
        BleCamera shortKey = new BleCamera("0A:00:00:00:00:03", "3333", "SHORT", "Camera A1", "");
        shortKey.advertise(shortKey.advertisement(BleCamera.INFO, 0x02, 9, 8));
        BleCamera optioned = new BleCamera("0A:00:00:00:00:04", "4444", "OPTION", "Camera A1", "");
        // 0x03 also sets bit 0, and the test expects four option bytes, here 1, 1, 1, 1, to come
        // before the key 5, 6, 7, 8.
        optioned.advertise(optioned.advertisement(BleCamera.INFO, 0x03, 1, 1, 1, 1, 5, 6, 7, 8));

        // Read right after advertising with no await, so the scan callbacks must have recorded the
        // camera by the time advertise returns.
        List<BTCamera> detected = BleCamera.runService().mDetectedCamera;
        assertEquals(1, detected.size());
        assertEquals("4444_OPTION", detected.get(0).cameraID);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, detected.get(0).byPairingKey.array());
    }

    @Test
    public void aStoredCameraIsReconnectedWithItsKeyWhenItAdvertisesAndAStrangerIsNot() {
        // The stored pairing as JSON: serial and local name kept apart, and the key as a number
        // array.
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera",
                "[{serialNo:'1234',localName:'CAMA1',productName:'Camera A1',byPairingKey:[9,8,7,6],bleProtocolVersion:0}]").commit();
        List<Intent> reconnected = listen("receiveReconnectCompleted");
        // A start with no action; after it, only the stored camera is to be connected when it
        // advertises, even though its advertisement carries no key.
        send(null, null, null);
        BleCamera stranger = new BleCamera("0A:00:00:00:00:05", "5555", "OTHER", "Camera A1", "");
        stranger.advertise(stranger.advertisement(BleCamera.INFO, 0x00));
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "1234", "CAMA1", "Camera A1", "CAM-A1-0001");
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x00));

        BleCamera.await("reconnected", () -> !reconnected.isEmpty());
        assertArrayEquals(new byte[] {9, 8, 7, 6}, camera.written(BleCamera.PAIRING_KEY).get(0));
        assertEquals(false, stranger.connected());
    }

    @Test
    public void aRedPairingScanReadsProductFromTheNameAndSerialFromTheManufacturerData() {
        List<Intent> found = listen("RECEIVE_SUPPORTED_RED_PAIRING_FIND");
        Intent scan = new Intent(app, BTManagerService.class).setAction("startPairingScan").putExtra("isREDCameraPairing", true);
        app.startService(scan);
        BleCamera.await("pairing scan", () -> !shadowOf(BleCamera.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Advertised first with only three serial characters; since found.get(0) must then come
        // from the five-character camera, this one may not be reported.
        BleCamera broken = new BleCamera("0A:00:00:00:00:06", "", "Camera C1", "Camera C1", "");
        shadowOf(broken.device).setName("Camera C1");
        broken.advertise(broken.advertisement(BleCamera.INFO_RED, 0x01, '1', '2', '3'));
        BleCamera camera = new BleCamera("0A:00:00:00:00:07", "", "Camera C1", "Camera C1", "");
        shadowOf(camera.device).setName("Camera C1");
        camera.advertise(camera.advertisement(BleCamera.INFO_RED, 0x01, '1', '2', '3', '4', '5'));

        BleCamera.await("detected", () -> !found.isEmpty());
        // The product comes from the device name set on its shadow, and the serial from the
        // characters after data type 0x01.
        assertEquals("Camera C1", found.get(0).getStringExtra("BLEDetectedCameraProductName"));
        assertEquals("12345", found.get(0).getStringExtra("BLEDetectedCameraSerialNumber"));
    }

    /**
     * A null action or key leaves that part out; runService then hands the intent to the service
     * at once.
     */
    private void send(String action, String key, String value) {
        Intent intent = new Intent(app, BTManagerService.class);
        if (action != null) {
            intent.setAction(action);
        }
        if (key != null) {
            intent.putExtra(key, value);
        }
        app.startService(intent);
        BleCamera.runService();
    }

    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        // Not exported, so only the app's own broadcasts arrive; they are delivered on the main
        // looper, which BleCamera.await keeps running.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }
}
