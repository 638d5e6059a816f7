/*
 * Plays an animated GIF from a raw resource by decoding it into a Movie and redrawing itself
 * continuously. The resource comes from the gif_src attribute by name or from setGifId. onDraw
 * picks the frame from the wall-clock time elapsed since the first draw and stretches it to the
 * view's size.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import com.syreria.app.remoteshooter.R;

import java.io.InputStream;

public class GifView extends View {

    private Movie movie;
    private InputStream inputStream;
    private int gifId;
    private long gifStart = 0;
    private Context ctx;

    public GifView(Context context) {
        super(context);
        ctx = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView);

        String gifSrc = typedArray.getString(R.styleable.GifView_gif_src);
        if (gifSrc != null) {
            // A name that matches no raw resource resolves to 0 and leaves movie null, so nothing
            // is drawn.
            final int resourceId = ctx.getResources().getIdentifier(gifSrc, "raw", ctx.getPackageName());
            if (resourceId != 0) {
                setGifId(resourceId);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // The first draw fixes the animation's start time.
        if (gifStart == 0) {
            gifStart = now;
        }

        if(movie != null) {
            int duration = movie.duration();
            // A zero duration is treated as 1000 ms, so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }

            // Position within the loop: 2500 ms elapsed on a 1000 ms GIF gives a frame time of
            // 500.
            int relTime = (int) ((now - gifStart) % duration);
            movie.setTime(relTime);

            int w = getWidth();
            int h = getHeight();
            // Scales each axis separately to fill the view, without keeping the GIF's aspect
            // ratio.
            canvas.scale((float) w / (float) movie.width(), (float) h / (float) movie.height());
            movie.draw(canvas, 0, 0);

            // Requests the next frame, so the animation keeps running for as long as the view is
            // drawn.
            invalidate();
        }
    }

    public void setGifId(int id) {
        gifId = id;
        inputStream = ctx.getResources().openRawResource(gifId);
        movie = Movie.decodeStream(inputStream);
    }

    /**
     * Only requests a redraw; once a movie is set, drawing continues on its own.
     */
    public void start() {
        invalidate();
    }
}
