package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.component.CustomButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J10: the camera's images in a grid, one opened large, and the chosen ones imported to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    private File card;

    @After
    public void leaveTheCamera() {
        ControlFFIR.GetInstance().Close();
    }

    @Test
    public void anImageOpenedFromTheGridIsChosenAndImported() throws Exception {
        GridView grid = openGrid();

        touchCell(grid, 0, 0.5f);
        CameraViewerZoomActivity zoom = CameraCard.show(CameraViewerZoomActivity.class, CameraCard.nextStarted(10));
        ImageView check = zoom.findViewById(R.id.checkbox);
        check.performClick();
        CameraCard.await("the image chosen", 30, () -> check.getDrawable() != null
                && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_icon_check_on);
        CameraCard.tap(zoom.findViewById(R.id.buttonSave));
        CameraCard.show(CameraViewerReceiveActivity.class, CameraCard.nextStarted(10));

        CameraCard.await("the image saved", 30, () -> MediaStoreProvider.files().size() == 1 && MediaStoreProvider.files().get(0).length() > 0);
        assertEquals(Arrays.asList("DSCF0001.JPG"), savedImages());
    }

    @Test
    public void theCheckMarkChoosesCellsInTheGridAndImportBringsThemAll() throws Exception {
        GridView grid = openGrid();

        touchCell(grid, 0, 0.9f);
        touchCell(grid, 2, 0.9f);
        CustomButton importButton = grid.getRootView().findViewById(R.id.buttonSave);
        CameraCard.tap(importButton);
        Intent receive = CameraCard.nextStarted(10);
        assertArrayEquals(new Integer[] {1, 3}, (Integer[]) receive.getSerializableExtra("THUMBNAIL_SELECTED_INDEXES"));
        CameraCard.show(CameraViewerReceiveActivity.class, receive);

        CameraCard.await("two images saved", 30, () -> MediaStoreProvider.files().size() == 2 && MediaStoreProvider.files().get(1).length() > 0);
        assertEquals(Arrays.asList("DSCF0001.JPG", "DSCF0003.JPG"), savedImages());
    }

    /** The viewer on a camera with remote shooting opens through the remote screen. */
    private GridView openGrid() throws Exception {
        card = CameraCard.insert("Camera A1", "DSCF0001.JPG", "DSCF0002.JPG", "DSCF0003.JPG");
        CameraCard.show(CameraControlActivity.class, CameraCard.connect(4));
        CameraViewerThumbnailActivity thumbnails = CameraCard.show(CameraViewerThumbnailActivity.class, CameraCard.nextStarted(30));
        GridView grid = thumbnails.findViewById(R.id.gridViewThumbnail);
        CameraCard.await("the thumbnails", 30, () -> grid.getChildCount() == 3
                && ((CustomItemView) grid.getChildAt(0)).m_ImageView.getDrawable() != null
                && ((CustomItemView) grid.getChildAt(1)).m_ImageView.getDrawable() != null
                && ((CustomItemView) grid.getChildAt(2)).m_ImageView.getDrawable() != null);
        return grid;
    }

    /** A tap on a cell's picture at (at, at) of its size: the check mark is in its lower right third. */
    private static void touchCell(GridView grid, int position, float at) {
        CustomItemView cell = (CustomItemView) grid.getChildAt(position);
        CustomImageView picture = cell.m_ImageView;
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                picture.getLeft() + picture.getWidth() * at, picture.getTop() + picture.getHeight() * at, 0));
        grid.performItemClick(cell, position, position);
    }

    /** The card images that the files saved in the pictures folder are copies of. */
    private List<String> savedImages() throws Exception {
        List<String> names = new ArrayList<>();
        for (File saved : MediaStoreProvider.files()) {
            assertEquals(new File(PhotoGateUtil.getSaveDestination()), saved.getParentFile());
            for (String name : card.list()) {
                if (Arrays.equals(Files.readAllBytes(new File(card, name).toPath()), Files.readAllBytes(saved.toPath()))) {
                    names.add(name);
                }
            }
        }
        Collections.sort(names);
        return names;
    }
}
