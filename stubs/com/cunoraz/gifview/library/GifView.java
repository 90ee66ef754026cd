/*
 * Small replacement for the GifView library (no registry serves it): a View that decodes its gif
 * resource with android.graphics.Movie and draws the frames while playing.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
    private Movie mMovie;
    private long mStart;
    private boolean mPlaying;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(int resId) {
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        mStart = 0;
        invalidate();
    }

    public void play() {
        mPlaying = true;
        invalidate();
    }

    public void pause() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() == 0 || mMovie.height() == 0) {
            return;
        }
        if (mPlaying) {
            long now = SystemClock.uptimeMillis();
            if (mStart == 0) {
                mStart = now;
            }
            int duration = mMovie.duration();
            mMovie.setTime(duration > 0 ? (int) ((now - mStart) % duration) : 0);
            postInvalidateOnAnimation();
        }
        float scale = Math.min(getWidth() / (float) mMovie.width(), getHeight() / (float) mMovie.height());
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
    }
}
