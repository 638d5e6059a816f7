/*
 * Test helpers that drive the app's screens under Robolectric the way a user would. tap and
 * tapButton send a touch or a click, and findButton and tapRow locate their target by the text
 * that texts gathers from a view tree. next turns the last recorded start request into a live
 * activity. Every action ends by draining the main looper, so the caller always asserts on the
 * settled state after any work the listeners posted.
 */
package com.syreria.app.remoteshooter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.component.CustomButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** A user's finger on the phone: taps on buttons and list rows, and the screen the app opens next. */
class Taps {

    /** A tap: a CustomButton reacts to the touch on its inner button, any other view to a click. */
    static void tap(View view) {
        if (view instanceof CustomButton) {
            // The last child is taken as the inner button; the touch is sent to it directly,
            // because the CustomButton itself is not what reacts.
            View button = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
            long now = SystemClock.uptimeMillis();
            // Aims at the centre of the inner button, so a width of 200 gives x = 100 and the
            // point lies inside its bounds.
            float x = button.getWidth() / 2f;
            float y = button.getHeight() / 2f;
            // A DOWN and an UP at the same instant and point, with no meta state, so the pair
            // reads as a tap rather than a long press or a drag.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            view.performClick();
        }
        // Runs what the listeners posted, so the effects of the tap are visible as soon as this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the CustomButton under root whose label is the text, in a screen or a dialog. */
    static void tapButton(View root, String text) {
        CustomButton button = findButton(root, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        tap(button);
    }

    private static CustomButton findButton(View view, String text) {
        // A match needs one whole line of the gathered texts to equal the text exactly, so "OK"
        // does not match "OK!". The search is depth-first with the root checked first, so the
        // first match in child order wins.
        if (view instanceof CustomButton && Arrays.asList(texts(view).split("\n")).contains(text)) {
            return (CustomButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomButton button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** Taps the list row whose text contains the given text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter instead of being read from the screen, so
            // rows that are not laid out or are scrolled away are still found.
            View row = list.getAdapter().getView(i, null, list);
            // The match is a substring, so "Cam" also selects a row reading "Camera 2". The first
            // such row in adapter order wins.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + list);
    }

    /** All texts in the view and its children, shown or not. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            // Any TextView subclass counts, buttons included, and each text ends with a newline,
            // parents before children; a group holding "A" and "B" gives "A\nB\n".
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Opens the activity that the app started last, as the phone does, and returns it. */
    static Activity next() {
        // Robolectric removes the intent it returns from its record, so calling this twice moves
        // on to another start request or fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        // setup drives the activity through create, start and resume, so the returned activity is
        // already on screen.
        Activity activity = Robolectric.buildActivity(PhoneHost.activityClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
