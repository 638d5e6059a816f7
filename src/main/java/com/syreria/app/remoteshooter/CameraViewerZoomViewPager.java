/*
 * Wraps ViewPager's touch handling so an IllegalArgumentException raised during a multi-touch
 * gesture is caught rather than passed up. Both the intercept path and the touch path then fall
 * back to false.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for pages that zoom with two fingers. A pinch that ends while ViewPager tracks the
 * first finger makes ViewPager's drag handling throw IllegalArgumentException; the pager then
 * neither intercepts nor pages for that event.
 */
public class CameraViewerZoomViewPager extends ViewPager {

    public CameraViewerZoomViewPager(Context context) {
        super(context);
    }

    public CameraViewerZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the child page, so its pinch zoom keeps
            // receiving the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False reports that the pager did not consume this event.
            return false;
        }
    }
}
