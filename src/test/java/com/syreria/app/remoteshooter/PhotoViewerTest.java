/*
 * Tests the camera image viewer end to end: the grid, the large view, and imports of one image and
 * then of several. openGrid fills the card, reaches the grid through the remote-shooting screen
 * and waits for all four thumbnails. The test then taps cells, moves between activities by hand,
 * and compares the saved files with the card through savedImages. openGrid must run first, because
 * it sets the card and thumbnails fields that the rest of the class uses.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.syreria.app.photo_receiver.ControlFFIR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The camera's images in a grid, one opened large, and the chosen ones imported to the phone.
 * The screens draw natively, as on a phone, where a view changed off the UI thread fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

    /**
     * The card folder from openGrid; savedImages matches saved files against it.
     */
    private File card;
    /**
     * The grid's controller is kept so that the test can pause and resume it and hand it the large
     * view's result.
     */
    private ActivityController<CameraViewerThumbnailActivity> thumbnails;

    @After
    public void leaveTheCamera() {
        // Closes the shared camera session so the next test starts unconnected.
        ControlFFIR.GetInstance().Close();
    }

    @Test
    public void anImageOpenedFromTheGridIsImportedThenTheCheckMarkedOnesToo() throws Exception {
        GridView grid = openGrid();

        // At 0.5 the tap lands mid-picture, outside the check mark in the lower right third, so
        // the cell opens the large view.
        touchCell(grid, 0, 0.5f);
        Intent zoomed = CameraCard.nextStarted(10);
        // The grid is paused as the phone would pause it when the large view covers it.
        thumbnails.pause();
        CameraViewerZoomActivity zoom = CameraCard.show(CameraViewerZoomActivity.class, zoomed);
        ImageView check = zoom.findViewById(R.id.checkbox);
        check.performClick();
        // Polls until the check mark shows the drawable from the "on" resource, which confirms the
        // click took effect.
        CameraCard.await("the image chosen", 30, () -> check.getDrawable() != null
                && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_icon_check_on);
        // CameraCard.tap presses the Save button on the large view.
        CameraCard.tap(zoom.findViewById(R.id.buttonSave));
        CameraViewerReceiveActivity receive = CameraCard.show(CameraViewerReceiveActivity.class, CameraCard.nextStarted(10));
        CameraCard.await("the image saved", 30, () -> receive.findViewById(R.id.buttonGetNext).isShown());
        // Only the image opened in the large view is saved.
        assertEquals(Arrays.asList("DSCF0001.JPG"), savedImages());

        // Import More: back on the grid, the camera session goes on.
        receive.findViewById(R.id.buttonGetNext).performClick();
        // Import More closes both the receive screen and the large view.
        assertTrue(receive.isFinishing() && zoom.isFinishing());
        // Robolectric does not pass results back between activities, so the large view's result is
        // given to the grid with the intent that opened it.
        shadowOf(thumbnails.get()).receiveResult(zoomed, Activity.RESULT_OK, shadowOf(zoom).getResultIntent());
        // The grid is resumed only after it holds the result, in the same order as on a phone.
        thumbnails.resume();
        assertFalse(thumbnails.get().isFinishing());
        // At 0.9 the tap lands inside the lower right third on the check mark, so cells 1 and 3
        // are marked rather than opened.
        touchCell(grid, 1, 0.9f);
        touchCell(grid, 3, 0.9f);
        CameraCard.tap(grid.getRootView().findViewById(R.id.buttonSave));
        Intent more = CameraCard.nextStarted(10);
        // Grid positions 1 and 3 arrive as 2 and 4, one more than each position.
        assertArrayEquals(new Integer[] {2, 4}, (Integer[]) more.getSerializableExtra("THUMBNAIL_SELECTED_INDEXES"));
        CameraCard.show(CameraViewerReceiveActivity.class, more);

        // The wait requires the third file to have bytes, not only to exist, so the comparison
        // below does not read a file still being written.
        CameraCard.await("three images saved", 30, () -> MediaStoreProvider.files().size() == 3 && MediaStoreProvider.files().get(2).length() > 0);
        // The import adds DSCF0002 and DSCF0004, the images at positions 1 and 3, to the first
        // import.
        assertEquals(Arrays.asList("DSCF0001.JPG", "DSCF0002.JPG", "DSCF0004.JPG"), savedImages());
    }

    /**
     * The viewer on a camera with remote shooting opens through the remote screen. The first image
     * is striped, so that the camera reads it in more than two parts.
     */
    private GridView openGrid() throws Exception {
        card = CameraCard.insert("Camera A1", "DSCF0001.JPG", "DSCF0002.JPG", "DSCF0003.JPG", "DSCF0004.JPG");
        File first = new File(card, "DSCF0001.JPG");
        // Vertical bars 4 pixels wide every 8 pixels across a 640 by 480 image; the assert below
        // requires the written JPEG to exceed 8192 bytes, which is more than two 4096-byte parts.
        BufferedImage stripes = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x += 8) {
            stripes.getGraphics().fillRect(x, 0, 4, 480);
        }
        assertTrue(ImageIO.write(stripes, "jpg", first));
        assertTrue(first.length() > 2 * 4096);
        // The viewer is reached from the remote-shooting screen, which then starts the thumbnail
        // activity.
        CameraCard.show(CameraControlActivity.class, CameraCard.connect(4));
        // The grid activity is given window focus, as a window on screen would have.
        thumbnails = Robolectric.buildActivity(CameraViewerThumbnailActivity.class, CameraCard.nextStarted(30))
                .setup().windowFocusChanged(true);
        GridView grid = thumbnails.get().findViewById(R.id.gridViewThumbnail);
        // Polls until all four cells exist and each has loaded its picture.
        CameraCard.await("the thumbnails", 30, () -> grid.getChildCount() == 4
                && ((CustomItemView) grid.getChildAt(0)).m_ImageView.getDrawable() != null
                && ((CustomItemView) grid.getChildAt(1)).m_ImageView.getDrawable() != null
                && ((CustomItemView) grid.getChildAt(2)).m_ImageView.getDrawable() != null
                && ((CustomItemView) grid.getChildAt(3)).m_ImageView.getDrawable() != null);
        return grid;
    }

    /** A tap on a cell's picture at (at, at) of its size: the check mark is in its lower right third. */
    private static void touchCell(GridView grid, int position, float at) {
        CustomItemView cell = (CustomItemView) grid.getChildAt(position);
        CustomImageView picture = cell.m_ImageView;
        // The same time serves as down time and event time for a single press.
        long t = SystemClock.uptimeMillis();
        // The down event carries cell coordinates: the picture's left plus its width times at. For
        // example, with at 0.9 and a 100 px picture at left 10, x is 100. The item click then
        // follows, as the grid's own click would after the touch.
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                picture.getLeft() + picture.getWidth() * at, picture.getTop() + picture.getHeight() * at, 0));
        // The position doubles as the item id.
        grid.performItemClick(cell, position, position);
    }

    /** The card images that the files saved in the pictures folder are copies of. */
    private List<String> savedImages() throws Exception {
        List<String> names = new ArrayList<>();
        for (File saved : MediaStoreProvider.files()) {
            assertEquals(new File(PhotoGateUtil.getSaveDestination()), saved.getParentFile());
            // Each saved file is matched to card images by identical bytes; a saved file equal to
            // two card images would add both names.
            for (String name : card.list()) {
                if (Arrays.equals(Files.readAllBytes(new File(card, name).toPath()), Files.readAllBytes(saved.toPath()))) {
                    names.add(name);
                }
            }
        }
        // Sorting makes the result independent of the order in which the files were saved.
        Collections.sort(names);
        return names;
    }
}
