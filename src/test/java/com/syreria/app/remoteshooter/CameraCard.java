package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The camera stand-in (stubs/camera) with a card of its own, and the phone that connects to it:
 * the steps and waits that the camera function tests share.
 */
final class CameraCard {

    private CameraCard() {
    }

    /**
     * A new card holding the named JPEG files, each a plain picture of its own colour, in a camera
     * of the given model. Set before ControlFFIR opens a session.
     */
    static File insert(String model, String... names) throws Exception {
        // A fresh temporary directory on every call, so one test's files never appear on another
        // test's card.
        File dir = Files.createTempDirectory("card").toFile();
        for (int i = 0; i < names.length; i++) {
            // The colour steps by 60 per file: the first is (50,120,200), the second (110,120,140)
            // and the fourth (230,120,20). A fifth would need red 290, which java.awt.Color
            // rejects with IllegalArgumentException, so a card holds at most four files.
            jpeg(new File(dir, names[i]), new Color(50 + 60 * i, 120, 200 - 60 * i));
        }
        // Both properties are JVM-wide and stay set after the test, so each test that needs the
        // camera calls insert again before it connects.
        System.setProperty("camera.images", dir.getPath());
        System.setProperty("camera.model", model);
        return dir;
    }

    static void jpeg(File file, Color color) throws Exception {
        // An RGB image with no alpha channel, which is the kind the JPEG writer accepts.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        // ImageIO.write returns false when no writer handles the format; without this check a
        // missing file would go unnoticed.
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    /**
     * Starts CameraConnectActivity on the phone with the extras MainActivity passes once the phone
     * has joined the camera's access point. Returns the screen that the app starts next.
     */
    static Intent connect(int function) throws InterruptedException {
        // phone() comes first so that permissions, name, storage and MediaStore are in place
        // before the activity's onCreate runs.
        Application app = phone();
        Intent it = new Intent(app, CameraConnectActivity.class);
        it.putExtra("function", function);
        it.putExtra("mac", "00:11:22:33:44:55");
        it.putExtra("KeyConnectedCameraAP", true);
        it.putExtra("menuFuncType", 15);
        // setup() takes the activity through create, start and resume. The session it opens runs
        // on other threads, so the result is taken from the started-activity queue rather than
        // from here.
        Robolectric.buildActivity(CameraConnectActivity.class, it).setup();
        // Waits up to 60 s for the screen that the session leads to.
        return nextStarted(60);
    }

    /**
     * The phone: it has run the app before (its name set, permissions granted), has free space
     * (2 GiB) and a MediaStore.
     */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.grantRequestedPermissions(app);
        PhotoGateUtil.setName(app, "Phone-1234");
        for (File storage : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            // 1<<19 of 1<<20 blocks, that is 524288 of 1048576, are free and available on both
            // external storage and the data directory.
            ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        }
        MediaStoreProvider.install();
        return app;
    }

    /** Shows the activity that the intent names, as the phone does: resumed, its window focused. */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        // Fails here if the app started a different screen, before an activity of the wrong type
        // is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /** A finger's tap on the middle of the view: down, then up. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Half the view's size, for example (320, 240) on a 640×480 view. A view with no layout
        // yet has size 0 and gets the tap at (0, 0).
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, well short of a long press, so the view
        // takes it as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper, its clock along with real time, until the condition holds, for at most
     * the given seconds: the camera's threads post to it, and the app's own threads wait on it.
     */
    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The multiplication by 1000L is done in long, so large second counts do not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advances the looper's clock 20 ms and runs what is due, then sleeps 20 ms of real
            // time so that threads posting to it get to run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The texts of the dialogs that the screen shows. */
    static java.util.List<String> dialogTexts(androidx.fragment.app.FragmentActivity screen) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only dialogs that exist and are showing count. A dismissed dialog, or one not yet
            // created, adds nothing, and with none the list is empty.
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()) {
                texts.addAll(PhoneHost.visibleTexts(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** The next activity that the app starts, waited for as above. */
    static Intent nextStarted(int seconds) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        await("an activity to start", seconds,
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
