package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syreria.app.photo_receiver.ControlFFIR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Socket;

/** The camera session that CameraConnectActivity opens, and the screen it starts for each function. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {

    @After
    public void leaveTheCamera() {
        // The session is a singleton that outlives the activity; closing it keeps one test's
        // connection from carrying into the next.
        ControlFFIR.GetInstance().Close();
    }

    @Test
    public void photoReceiverOpensTheSessionAndTheReceiveScreenWithTheCamerasFirstImage() throws Exception {
        CameraCard.insert("Camera A1", "DSCF0001.JPG");

        // Function 1 here leads to the receive screen.
        Intent next = CameraCard.connect(1);

        assertEquals(PhotoReceiverReceiveActivity.class.getName(), next.getComponent().getClassName());
        // the camera announced an image to send while the session opened
        assertEquals(1, next.getIntExtra("EVENTTYPE", -1));
    }

    @Test
    public void eachFunctionStartsItsScreenAndTheViewerGoesThroughRemoteOnARemoteCamera() throws Exception {
        CameraCard.insert("Camera A1", "DSCF0001.JPG");

        Intent location = CameraCard.connect(2);
        assertEquals(GPSInfoSenderActivity.class.getName(), location.getComponent().getClassName());
        assertTrue(location.getBooleanExtra("REMEMBER_SSID", false));
        // Closed before each further connect, so that every function opens a session of its own.
        ControlFFIR.GetInstance().Close();

        Intent remote = CameraCard.connect(8);
        assertEquals(CameraControlActivity.class.getName(), remote.getComponent().getClassName());
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by default.
        assertFalse(remote.getBooleanExtra("IS_PHOTO_VIEW_MODE", true));
        ControlFFIR.GetInstance().Close();

        Intent viewer = CameraCard.connect(4);
        assertEquals(CameraControlActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("IS_PHOTO_VIEW_MODE", false));
    }

    @Test
    public void withNoCameraListeningTheConnectErrorShows() throws Exception {
        CameraCard.insert("Camera A1", "DSCF0001.JPG");
        Application app = CameraCard.phone();
        // the camera at an address of its own whose port is taken by a socket that does not
        // listen: the camera stand-in cannot listen there, and a connection to it is refused
        String address = System.getProperty("camera.address");
        System.setProperty("camera.address", "127.0.0.2");
        // A bound but non-listening socket holds the port; try-with-resources frees it when the
        // test ends.
        try (Socket taken = new Socket()) {
            taken.bind(new InetSocketAddress("127.0.0.2", 55740));
            // The same extras as CameraCard.connect but without the mac. It is built by hand
            // because connect would wait for a started screen that never comes.
            Intent it = new Intent(app, CameraConnectActivity.class);
            it.putExtra("function", 1);
            it.putExtra("KeyConnectedCameraAP", true);
            it.putExtra("menuFuncType", 15);
            CameraConnectActivity screen = Robolectric.buildActivity(CameraConnectActivity.class, it).setup().get();

            // seven attempts, each waiting 5 s for the socket
            CameraCard.await("the error dialog", 60,
                    () -> CameraCard.dialogTexts(screen).contains(app.getString(R.string.M_TITLE_WINDOW_NO_CONNECT)));
            // The failed connection starts no other screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            System.setProperty("camera.address", address);
        }
    }
}
