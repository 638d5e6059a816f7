package com.syreria.app.remoteshooter;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syreria.app.remoteshooter.component.CustomButton;

import org.robolectric.shadows.ShadowLooper;

/** A finger on the app's CustomButtons, which answer touches (down, up inside), not clicks. */
final class Taps {

    private Taps() {
    }

    /** Taps the CustomButton under root whose label reads text. */
    static void tap(View root, String text) {
        CustomButton button = find(root, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        tap(button);
    }

    static void tap(CustomButton button) {
        for (int i = 0; i < button.getChildCount(); i++) {
            if (button.getChildAt(i) instanceof Button) {
                View face = button.getChildAt(i);
                long now = SystemClock.uptimeMillis();
                face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static CustomButton find(View view, String text) {
        if (view instanceof CustomButton) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && !(child instanceof Button)
                        && text.contentEquals(((TextView) child).getText())) {
                    return (CustomButton) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomButton found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
