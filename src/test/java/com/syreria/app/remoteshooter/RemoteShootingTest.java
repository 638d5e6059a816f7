/*
 * Tests remote shooting from CameraControlActivity against a simulated camera: live view, the
 * shutter, the photo-view button and camera settings. The PhoneScreen shadow stands in for a
 * SurfaceView's surface, and what the app draws there goes into a bitmap that the test reads
 * pixels from. PhoneScreen.create must be called after the screen is shown and laid out, and again
 * for each new activity, because the bitmap takes the view's size. Until then lockCanvas returns
 * null, as with no surface. After each test the shared camera session is closed.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syreria.app.photo_receiver.ControlFFIR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

/** Live view, the shutter and the camera's settings from CameraControlActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RemoteShootingTest.PhoneScreen.class)
public class RemoteShootingTest {

    /** The phone's screen under a SurfaceView: what the app draws there is kept in a bitmap. */
    @Implements(SurfaceView.class)
    public static class PhoneScreen extends ShadowSurfaceView {
        /**
         * Null until create, so drawing before the surface exists gets no canvas.
         */
        private Bitmap pixels;
        /**
         * One holder per shadowed view, so the callbacks the app adds are the ones that create
         * notifies.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return pixels == null ? null : new Canvas(pixels);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Every getHolder call returns the same holder, which keeps the app's callbacks and
            // the drawing canvas together.
            return holder;
        }

        /** The window system gives the laid-out view its surface. */
        static PhoneScreen create(SurfaceView view) {
            PhoneScreen screen = Shadow.extract(view);
            // Needs a laid-out view, since a bitmap cannot have a zero width or height.
            screen.pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // The app hears surfaceCreated on every registered callback, then surfaceChanged with
            // format 0 and the view's size, the order a real surface follows.
            for (SurfaceHolder.Callback callback : screen.holder.getCallbacks()) {
                callback.surfaceCreated(screen.holder);
            }
            screen.holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
            return screen;
        }
    }

    @After
    public void leaveTheCamera() {
        // Closes the shared camera session so the next test starts unconnected.
        ControlFFIR.GetInstance().Close();
    }

    @Test
    public void theLiveViewShowsTheCamerasPictureAndTheShutterAddsItToTheCard() throws Exception {
        File card = CameraCard.insert("Camera A1", "DSCF0001.JPG");
        // The card image is painted red, so the live view's colour shows that it came from the
        // camera.
        CameraCard.jpeg(new File(card, "DSCF0001.JPG"), java.awt.Color.RED);
        CameraControlActivity remote = CameraCard.show(CameraControlActivity.class, CameraCard.connect(8));
        FinderView finder = remote.findViewById(R.id.finderView);

        PhoneScreen screen = PhoneScreen.create(finder);

        CameraCard.await("the camera's picture in the live view", 30, () -> {
            // The centre pixel is tested with loose limits (red above 200, green and blue below
            // 60) because the picture passes through JPEG.
            int middle = screen.pixels.getPixel(finder.getWidth() / 2, finder.getHeight() / 2);
            return Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60;
        });
        // The shutter is tapped only once the mode reaches STILL_WAIT.
        CameraCard.await("the shutter ready", 30, () -> remote.mViewMode == CameraControlActivity.VIEW_MODE.STILL_WAIT);
        CameraCard.tap(remote.findViewById(R.id.ibtnRelease));
        File shot = new File(card, "DSCF0002.JPG");
        // The shot takes the next number after DSCF0001, so it becomes DSCF0002.
        CameraCard.await("the shot on the card", 30, shot::exists);
        // The simulated shot is a byte copy of the first card image.
        assertArrayEquals(Files.readAllBytes(new File(card, "DSCF0001.JPG").toPath()), Files.readAllBytes(shot.toPath()));

        // A second shot: the photo-view button shows its picture, and the viewer opened there goes
        // back to the live view in the same session.
        CameraCard.await("the first shot's picture", 30, () -> remote.GetPlayImageButtonImage() != null
                && remote.mViewMode == CameraControlActivity.VIEW_MODE.STILL_WAIT);
        // The reference is kept so that the wait below can detect a new bitmap object after the
        // second shot.
        Bitmap first = remote.GetPlayImageButtonImage();
        CameraCard.tap(remote.findViewById(R.id.ibtnRelease));
        CameraCard.await("the second shot's picture", 30, () -> remote.GetPlayImageButtonImage() != first
                && remote.mViewMode == CameraControlActivity.VIEW_MODE.STILL_WAIT);
        ImageButton playImage = remote.findViewById(R.id.ibtnPlayImage);
        // The button must display the very bitmap the activity reports.
        assertSame(remote.GetPlayImageButtonImage(), ((BitmapDrawable) playImage.getDrawable()).getBitmap());
        // Draws the button into an off-screen canvas, so any failure drawing its current bitmap
        // fails the test.
        playImage.draw(new Canvas(Bitmap.createBitmap(playImage.getWidth(), playImage.getHeight(), Bitmap.Config.ARGB_8888)));
        // The second shot is DSCF0003.
        assertTrue(new File(card, "DSCF0003.JPG").exists());

        playImage.performClick();
        CameraViewerThumbnailActivity viewer = CameraCard.show(CameraViewerThumbnailActivity.class, CameraCard.nextStarted(30));
        // Going back from the viewer starts the remote screen again, as a new activity.
        viewer.onBackPressed();
        CameraControlActivity back = CameraCard.show(CameraControlActivity.class, CameraCard.nextStarted(30));
        assertTrue(viewer.isFinishing());
        // The new activity has its own SurfaceView, so its surface must be created again.
        PhoneScreen.create(back.findViewById(R.id.finderView));
        CameraCard.await("the shutter ready again", 30, () -> back.mViewMode == CameraControlActivity.VIEW_MODE.STILL_WAIT);
        CameraCard.tap(back.findViewById(R.id.ibtnRelease));
        // A shot in the new session still numbers on from the card, making DSCF0004.
        CameraCard.await("the third shot on the card", 30, () -> new File(card, "DSCF0004.JPG").exists());
    }

    @Test
    public void aSettingChosenOnThePhoneIsSetOnTheCameraAndShownFromIt() throws Exception {
        CameraCard.insert("Camera A1", "DSCF0001.JPG");
        CameraControlActivity remote = CameraCard.show(CameraControlActivity.class, CameraCard.connect(8));
        PhoneScreen.create(remote.findViewById(R.id.finderView));
        CameraPropertyValueImageView iso = remote.findViewById(R.id.imgPropertyIconISO);
        // Polls until the ISO icon shows the camera's current value, AUTO.
        CameraCard.await("the camera's settings", 30, () -> "AUTO".equals(iso.getText()));

        remote.findViewById(R.id.buttonSetting).performClick();
        CameraCard.await("the settings list", 10, () -> remote.findViewById(R.id.lstSetting) != null);
        ListView settings = remote.findViewById(R.id.lstSetting);
        // The first settings row must be ISO, so position 0 is the one clicked.
        assertEquals(remote.getString(R.string.CR_MENU_ISO_F), ((CameraPropertyListItem) settings.getItemAtPosition(0)).getItemName());
        settings.performItemClick(null, 0, 0);
        CameraCard.await("the ISO values", 10, () -> remote.findViewById(R.id.lstSettingValue) != null);
        ListView values = remote.findViewById(R.id.lstSettingValue);
        // Searches the value rows for the one that reads 400.
        int iso400 = 0;
        while (!"400".equals(((CameraPropertyListItem) values.getItemAtPosition(iso400)).getValueSelect())) {
            iso400++;
        }
        values.performItemClick(null, iso400, iso400);

        // The icon changes only when the camera reports the new value, so this checks the full
        // round trip.
        CameraCard.await("ISO 400 from the camera", 10, () -> "400".equals(iso.getText()));
    }
}
