/*
 * Tests the Bluetooth remote release, down to the values written to the camera's shooting
 * characteristic. The first test goes through the home screen: holding the shutter writes 1 then
 * 2, and letting go writes 1 then 0. The second test sends two shoot requests straight to
 * BTManagerService, the second while the first is still being written, and expects both full shots
 * in order. BleCamera records every write for each characteristic.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Bluetooth remote release on the home screen, down to the camera's shooting characteristic. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReleaseTest {

    /**
     * The rule provides the application with its cloud set up; the first test opens the home
     * screen through it.
     */
    @Rule
    public final HomeTest.PhoneWithCloud phone = new HomeTest.PhoneWithCloud();

    @Test
    public void pressingTheShutterShootsAndReleasingItLetsGo() {
        MainActivity home = HomeTest.openHome(phone.app, HomeTest.CAMERA_A1, "1234_CAMA1", "Camera A1");
        BleCamera camera = HomeTest.connectCameraA1(home);

        Taps.tap(home.findViewById(R.id.remoteReleaseButton));
        // The null check is needed because the shutter view may not exist until the remote release
        // screen is shown.
        BleCamera.await("shutter shown", () -> home.findViewById(R.id.btnHold) != null && home.findViewById(R.id.btnHold).isShown());
        View shutter = home.findViewById(R.id.btnHold);
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Pressing writes two values, S1 then S2.
        BleCamera.await("S1 then S2", () -> camera.written(BleCamera.SHOOTING).size() == 2);
        touch(shutter, MotionEvent.ACTION_UP);
        // Releasing adds two more, for four writes in all.
        BleCamera.await("S1 then S0", () -> camera.written(BleCamera.SHOOTING).size() == 4);

        List<Integer> values = new ArrayList<>();
        // Only the first byte of each write is compared.
        camera.written(BleCamera.SHOOTING).forEach(v -> values.add((int) v[0]));
        // Press gives 1 then 2, release gives 1 then 0, matching S1, S2, S1, S0 in the wait
        // labels.
        assertEquals(List.of(1, 2, 1, 0), values);
    }

    @Test
    public void aSecondShotAskedForWhileTheFirstIsBeingWrittenFollowsIt() {
        phone.app.getSharedPreferences("PairingData", android.content.Context.MODE_PRIVATE).edit().putString("PairingCamera",
                "[{serialNo:'1234',localName:'CAMA1',productName:'Camera A1',byPairingKey:[9,8,7,6]}]").commit();
        PhotoGateUtil.setCurrentBLETarget(phone.app, "1234_CAMA1");
        phone.app.startService(new Intent(phone.app, BTManagerService.class));
        BleCamera.runService();
        // A simulated camera whose serial and local name match the stored pairing, "1234_CAMA1".
        BleCamera camera = new BleCamera("0A:00:00:00:00:01", "1234", "CAMA1", "Camera A1", "CAM-A1-0001");
        camera.advertise(camera.advertisement(BleCamera.INFO, 0x00));
        // the connection ends with the phone reading the camera's transfer state
        BleCamera.await("connected", () -> camera.read(BleCamera.TRANSFER_STATE));

        phone.app.startService(new Intent(phone.app, BTManagerService.class).setAction("shooting_S1_S2"));
        // The second request is sent as soon as the first write is seen, while the first shot is
        // still in progress.
        BleCamera.await("first S1", () -> !camera.written(BleCamera.SHOOTING).isEmpty());
        phone.app.startService(new Intent(phone.app, BTManagerService.class).setAction("shooting_S1_S2"));
        BleCamera.await("two shots", () -> camera.written(BleCamera.SHOOTING).size() == 4);

        List<Integer> values = new ArrayList<>();
        camera.written(BleCamera.SHOOTING).forEach(v -> values.add((int) v[0]));
        // The second shot runs in full after the first, with no release values between them.
        assertEquals(List.of(1, 2, 1, 2), values);
    }

    /** A finger on the bottom of the slide switch, where its thumb rests. */
    private static void touch(View shutter, int action) {
        long now = SystemClock.uptimeMillis();
        // The finger sits just above the bottom, 10% of the width plus 1 px up. For example, a 100
        // px wide, 300 px tall switch gives y = 300 - 10 - 1 = 289, with x = 50.
        float y = shutter.getHeight() - shutter.getWidth() * 0.1f - 1;
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, action, shutter.getWidth() / 2f, y, 0));
    }
}
