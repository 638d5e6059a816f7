/*
 * Caches Typeface objects by asset path in a static map, so each font file is read once per
 * process. It also walks a view tree to apply a typeface to every TextView leaf.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads fonts from the assets once each, and applies an icon font to the texts of a view.
 */
public class FontManager {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * @param path font file under assets, e.g. "fonts/camera.ttf"
     */
    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = sTypefaces.get(path);
        // Because the method is synchronized, two threads asking for the same path create its
        // typeface only once.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            sTypefaces.put(path, typeface);
        }
        return typeface;
    }

    /**
     * Sets the typeface on the view when it is a TextView, or on every TextView inside it.
     */
    public static void markAsIconContainer(View view, Typeface typeface) {
        // Recurses into every child at any depth. Views that are neither groups nor TextViews are
        // left unchanged.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                markAsIconContainer(group.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
