/*
 * Runs the app as a phone would and records each screen it reaches. launch grants the requested
 * permissions, builds the launcher activity, then repeatedly takes the next activity the app
 * started and builds that one too, up to ten screens. start walks each screen's view tree for
 * visible texts and draws it to a PNG. awaitStartedActivity is for starts that come from
 * background threads, which polling the main looper alone would miss.
 */
package com.syreria.app.remoteshooter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone that the app runs on, here: Robolectric boots the manifest's Application, then this
 * class starts the launcher activity through its MAIN/LAUNCHER intent with the permissions that the
 * app asks for granted (as a user tapping Allow would), and starts each activity that the app
 * starts in turn, as the phone does. For every screen it prints the visible texts and writes a PNG
 * under target/screens/.
 *
 * Start (README): mvn -B -q test -Dtest=PhoneHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {

    /**
     * Screens are numbered from 1 in the order shown, so the PNG files sort in that order.
     */
    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, since a folder left from an earlier run is fine.
        dir.mkdirs();
        int n = 1;
        for (Activity activity : launch()) {
            String name = activity.getClass().getSimpleName();
            System.out.println("== " + name);
            for (String text : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            // n++ uses the number and then advances it, giving names such as
            // "1-InitializeActivity.png", "2-MainActivity.png".
            File png = new File(dir, n++ + "-" + name + ".png");
            screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("   (" + png + ")");
        }
    }

    /**
     * Starts the launcher activity, then each activity that the shown one starts, and returns
     * them in the order they were shown.
     */
    static List<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the first activity is created, so its permission checks
        // pass without a dialog.
        grantRequestedPermissions(app);
        // Null when the package has no launcher activity; the loop then never runs and the list
        // comes back empty.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> shown = new ArrayList<>();
        // The limit of 10 stops screens that keep starting each other from looping for ever.
        while (intent != null && shown.size() < 10) {
            Class<? extends Activity> cls = activityClass(intent);
            // setup drives the activity through create, start, resume and becoming visible.
            shown.add(Robolectric.buildActivity(cls, intent).setup().get());
            // Runs tasks the activity posted to the main looper, since a start made from such a
            // task would otherwise not be queued yet.
            ShadowLooper.idleMainLooper();
            // Takes one queued start per pass; if a screen started two activities, the second is
            // taken on the next pass.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    static void grantRequestedPermissions(Application app) {
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked so that callers need no throws clause; the app's own package is
            // expected to be found.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Requires an explicit component in the intent, because the class is loaded by the
            // component's class name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return texts;
        }
        // Empty texts are dropped, and newlines become spaces so each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        // Children are visited depth first in child order, so texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }


    /**
     * The next activity that the app starts, waiting up to 15 s for one that its background
     * threads start (the cloud downloads); null if none.
     */
    static Intent awaitStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A wall-clock deadline, because the background threads run in real time and not on
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 15000;
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent == null && System.currentTimeMillis() < end) {
            // Sleeping lets the background threads make progress; idling then runs what they
            // posted to the main looper, where the activity start may happen.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    static void screenshot(View view, File png) throws Exception {
        // Width and height are raised to at least 1 because a bitmap cannot be created with a zero
        // size, as with a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
