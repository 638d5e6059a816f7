/*
 * Tests the registered-camera list. The set-up writes two paired cameras into the PairingData
 * preferences, makes the first the target, starts and runs BTManagerService, opens
 * SelectPairingActivity and waits until both rows exist. One test taps the second camera and
 * checks that it became the target in both the preferences and the repository; the other deletes
 * the first camera in edit mode and checks the store and the list. A camera id joins serial and
 * local name, as in "2222_CAMB1".
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The registered camera list: switching the target camera and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredCamerasTest {

    private Application app;
    private SelectPairingActivity list;

    @Before
    public void twoRegisteredCameras() {
        // BleCamera.phone supplies the application the test works on.
        app = BleCamera.phone();
        // commit writes at once, so the service started below reads both cameras.
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit().putString("PairingCamera",
                "[{serialNo:'1111',localName:'CAMA1',productName:'Camera A1',byPairingKey:[1,1,1,1]},"
                        + "{serialNo:'2222',localName:'CAMB1',productName:'Camera B1',byPairingKey:[2,2,2,2]}]").commit();
        // The target id is the serial, an underscore, then the local name.
        PhotoGateUtil.setCurrentBLETarget(app, "1111_CAMA1");
        app.startService(new Intent(app, BTManagerService.class));
        // Lets the service process its start before the list opens.
        BleCamera.runService();
        list = Robolectric.buildActivity(SelectPairingActivity.class, new Intent(app, SelectPairingActivity.class)).setup().get();
        // Building row 1 checks that the second camera is listed, which shows that the adapter
        // holds both cameras.
        BleCamera.await("listed", () -> rows().getAdapter() != null && Taps.texts(rows().getAdapter().getView(1, null, rows())).contains("CAMB1"));
    }

    @Test
    public void tappingACameraMakesItTheTarget() {
        Taps.tapRow(rows(), "CAMB1");
        // Runs the service so that it carries out the target switch the tap asked for.
        BleCamera.runService();

        // The new target must appear both in the stored preference and in the repository's current
        // target.
        assertEquals("2222_CAMB1", PhotoGateUtil.getCurrentBLETargetSerial(app));
        assertEquals("2222_CAMB1", BTManagerRepository.INSTANCE.getCurrentTarget().cameraID);
        // Choosing a camera closes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aCameraDeletedInEditModeLeavesTheListAndTheStore() {
        // Edit mode changes a row tap from choosing a camera to deleting it.
        Taps.tap(list.findViewById(R.id.editButton));
        Taps.tapRow(rows(), "CAMA1");
        // The confirmation is found by the fragment tag it was shown with.
        DialogFragment confirm = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("DeleteCamera");
        Taps.tapButton(confirm.getDialog().getWindow().getDecorView(), app.getString(R.string.M_NAME_WINDOW_OK));
        // The store shrinks from 2 cameras to 1.
        BleCamera.await("deleted", () -> PhotoGateUtil.getPairedCameraInformations().size() == 1);

        // serialNo here holds the joined id, "2222_CAMB1", not the bare serial 2222.
        assertEquals("2222_CAMB1", PhotoGateUtil.getPairedCameraInformations().get(0).serialNo);
        // The list must also drop the deleted row.
        BleCamera.await("list updated", () -> !Taps.texts(rows()).contains("CAMA1"));
    }

    private ListView rows() {
        return list.findViewById(R.id.listViewPairingCamera);
    }
}
