/*
 * Exercises static helpers that several screens share: naming the phone at first launch,
 * converting IPv4 text, numbering Wi-Fi-only cameras, comparing versions, and the pausable handler
 * of the firmware screen. Pairings are written straight into PairingData preferences in the form
 * the pairing screens store. The handler test controls delivery by idling the main looper.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Message;

import com.syreria.app.remoteshooter.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedUtilitiesTest {

    private final Application app = FreshApp.get();

    @Test
    public void firstLaunchNamesThePhoneAfterItsModelWithinTheNameRules() {
        ShadowBuild.setModel("Phone (X) 2024 Limited Edition Plus");
        // Region and terms agreement are set, so launch passes the splash's first-start steps.
        Utils.INSTANCE.setResidenceCode(app, "US");
        PhotoGateUtil.setServiceTermAgreement(true);
        PhoneHost.launch();
        // cut to 26 characters, then each character a camera cannot show becomes '-'
        assertEquals("Phone--X--2024-Limited-Edi", PhotoGateUtil.getName());
    }

    @Test
    public void cameraAddressesAreConvertedInNetworkOrder() {
        assertEquals(0xC0A80001, PhotoGateUtil.convertIPAddressFromStringToInt("192.168.0.1"));
        assertEquals(0x7F000001, PhotoGateUtil.convertIPAddressFromStringToInt("127.0.0.1"));
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 0, 1}, PhotoGateUtil.convertIPAddressFromStringToByteArray("192.168.0.1"));
        // Three parts is invalid and gives -1 in int form; a non-numeric part gives null in byte
        // form.
        assertEquals(-1, PhotoGateUtil.convertIPAddressFromStringToInt("192.168.0"));
        assertNull(PhotoGateUtil.convertIPAddressFromStringToByteArray("192.168.0.x"));
    }

    @Test
    public void aWifiOnlyCameraGetsTheFirstFreeNumber() {
        // Registration is allowed while no camera of that product is paired; a null product is
        // refused.
        assertTrue(PhotoGateUtil.canRegisterTargetProduct("Camera A1"));
        assertFalse(PhotoGateUtil.canRegisterTargetProduct(null));
        StringBuilder paired = new StringBuilder("[{\"serialNo\":\"12345\",\"localName\":\"Camera-B1-1234\","
                + "\"productName\":\"Camera B1\",\"address\":\"00:11:22:33:44:55\",\"bleProtocolVersion\":2}");
        for (String number : new String[]{"0000", "0001", "0003"}) {
            paired.append(",{\"serialNo\":\"").append(number).append("\",\"localName\":\"Camera A1__WiFi\","
                    + "\"productName\":\"Camera A1\",\"address\":\"\",\"bleProtocolVersion\":-1}");
        }
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera", paired + "]").commit();
        // Numbers 0000, 0001 and 0003 are taken, so the first free one from 0000 upward is the gap
        // 0002, not 0004 after the highest.
        assertEquals("0002", PhotoGateUtil.getNextregDummySerialNumberTargetProduct("Camera A1"));
        // Camera B1 is paired only over BLE with no dummy serials, so it gets 0000.
        assertEquals("0000", PhotoGateUtil.getNextregDummySerialNumberTargetProduct("Camera B1"));
        // Still allowed with three A1 cameras paired.
        assertTrue(PhotoGateUtil.canRegisterTargetProduct("Camera A1"));
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        // Parts compare as numbers: 10 > 9, so the first argument is larger, though "1" sorts
        // before "9" as text.
        assertEquals(Utils.checkVersionResult.VER_LARGE_DEVICE.getValue(), Utils.INSTANCE.checkForcedUpdateVersion("4.10.2.0", "4.9", 0));
        // Equal down to the last part, where 0 < 1 makes the second argument larger.
        assertEquals(Utils.checkVersionResult.VER_LARGE_INFO.getValue(), Utils.INSTANCE.checkForcedUpdateVersion("4.10.2.0", "4.10.2.1", 0));
        // A missing fourth part compares as 0, so the two versions match.
        assertEquals(Utils.checkVersionResult.VER_MATCH.getValue(), Utils.INSTANCE.checkForcedUpdateVersion("4.10.2", "4.10.2.0", 0));
    }

    @Test
    public void aPausedHandlerKeepsMessagesUntilResumed() {
        List<String> delivered = new ArrayList<>();
        // The callback records what and obj in the order they are delivered.
        FirmwareUpSelectActivity.FirmwareUpSelectHandler handler = new FirmwareUpSelectActivity.FirmwareUpSelectHandler(msg -> {
            delivered.add(msg.what + ":" + msg.obj);
            return true;
        });
        handler.pause();
        handler.sendMessage(Message.obtain(handler, 101, "row"));
        handler.sendMessage(Message.obtain(handler, 102, "state"));
        // Idling runs the queued messages; while the handler is paused, none reach the callback.
        ShadowLooper.idleMainLooper();
        assertTrue(delivered.isEmpty());

        // resume() releases the kept messages in the order sent, ahead of the one sent afterwards.
        handler.resume();
        ShadowLooper.idleMainLooper();
        handler.sendMessage(Message.obtain(handler, 103, "done"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("101:row", "102:state", "103:done"), delivered);

        // After clear(), messages sent are dropped rather than delivered.
        handler.clear();
        handler.sendMessage(Message.obtain(handler, 105, "failed"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, delivered.size());
    }
}
