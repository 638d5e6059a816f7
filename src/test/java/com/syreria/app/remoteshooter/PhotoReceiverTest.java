/*
 * Tests the screen that receives images pushed from a simulated camera and saves them to the
 * phone's pictures folder. CameraCard fills a card folder with images, the activity is shown on a
 * connection from CameraCard.connect, and the test polls the UI until the import finishes or
 * fails. Saved files are read back through MediaStoreProvider and compared byte for byte with the
 * card files. After each test the shared ControlFFIR session is closed, so the next test starts
 * unconnected.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.syreria.app.photo_receiver.ControlFFIR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The images that the camera sends are received and saved to the phone's pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotoReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leaveTheCamera() {
        // ControlFFIR is a singleton that outlives a test, so an open session would leak into the
        // next one.
        ControlFFIR.GetInstance().Close();
    }

    @Test
    public void theImagesTheCameraSendsAreSavedToThePicturesFolder() throws Exception {
        // The returned folder holds the named card images.
        File card = CameraCard.insert("Camera A1", "DSCF0001.JPG", "DSCF0002.JPG");

        PhotoReceiverReceiveActivity screen = CameraCard.show(PhotoReceiverReceiveActivity.class, CameraCard.connect(1));

        TextView imported = screen.findViewById(R.id.textViewReceiveComplete);
        // The expected text is the resource format filled with 2, and the wait below ends only
        // when the screen shows exactly that.
        String two = String.format(app.getString(R.string.M_MSG_RECEIVE_INPORTED), 2);
        CameraCard.await("two images imported", 30, () -> two.contentEquals(imported.getText()));
        // Exactly the two card images are saved, with no partial or duplicate file.
        assertEquals(2, MediaStoreProvider.files().size());
        for (int i = 0; i < 2; i++) {
            File saved = MediaStoreProvider.files().get(i);
            // Each file is saved directly in the configured save folder.
            assertEquals(new File(PhotoGateUtil.getSaveDestination()), saved.getParentFile());
            // Saved files follow card order: i = 0 is compared with DSCF0001.JPG and i = 1 with
            // DSCF0002.JPG.
            assertArrayEquals(Files.readAllBytes(new File(card, "DSCF000" + (i + 1) + ".JPG").toPath()), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void anImageCutShortIsNotSavedAndTheConnectionEnds() throws Exception {
        File card = CameraCard.insert("Camera A1", "DSCF0001.JPG");
        File image = new File(card, "DSCF0001.JPG");
        byte[] jpeg = Files.readAllBytes(image.toPath());
        // The card file is overwritten before the connection is made, so the camera sends the
        // shortened bytes.
        Files.write(image.toPath(), Arrays.copyOf(jpeg, jpeg.length - 2)); // without its end marker

        PhotoReceiverReceiveActivity screen = CameraCard.show(PhotoReceiverReceiveActivity.class, CameraCard.connect(1));

        // Polls until the open dialogs show the disconnect message.
        CameraCard.await("the disconnect dialog", 30,
                () -> CameraCard.dialogTexts(screen).contains(app.getString(R.string.M_MSG_WINDOW_CUTOFF)));
        // A cut-short image must leave no file behind.
        assertTrue(MediaStoreProvider.files().isEmpty());
    }
}
