/*
 * Plays a GIF by decoding its bytes into an android.graphics.Movie and, on every redraw, drawing
 * the frame for the elapsed time. The setGifImage overloads replace the movie, restart the clock
 * and request a layout. onMeasure derives the view size and the x and y scale factors from the
 * measure specs and the movie size, and onDraw applies those factors and schedules the next frame.
 * The view keeps a software layer, because Movie does not draw under hardware acceleration.
 */
package com.torletro.you.sticker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends View {
    /**
     * Null until an image is set, or when decoding yields null. Measuring then uses the cached
     * sizes, and drawing paints only the background.
     */
    private Movie movie = null;
    /**
     * Factors computed in onMeasure that map movie pixels to view pixels; onDraw scales the canvas
     * by them.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * Movie size cached in onMeasure. Without a movie it keeps its last value, 0 at first, so an
     * unspecified dimension then measures to that value.
     */
    private int movieWidth;
    private int movieHeight;
    /**
     * Uptime of the first frame drawn after an image is set; 0 means playback has not started yet.
     */
    private long startTime;
    /**
     * While true, frame 0 is drawn and no further redraws are scheduled.
     */
    private boolean paused = false;

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Reads the whole stream into memory but does not close it; the caller owns the stream.
     */
    public void setGifImage(InputStream is) {
        final byte[] bytes = readStream(is);
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        // Restarts playback from the first frame on the next draw. requestLayout follows because
        // the new movie may have a different size.
        startTime = 0;
        paused = false;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        requestLayout();
    }

    public void setGifImage(ByteArrayOutputStream outputStream) {
        final byte[] bytes = outputStream.toByteArray();
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        startTime = 0;
        paused = false;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        requestLayout();
    }

    /**
     * A null file or an empty path leaves the current movie unchanged. A file that cannot be
     * opened is logged and likewise changes nothing.
     */
    public void setGifImage(File file) {
        if (file == null || file.toString().length() == 0) {
            return;
        }

        try {
            FileInputStream stream = new FileInputStream(file.toString());
            setGifImage(stream);
            // Closed here because this overload opened it; if closing throws, the movie is already
            // set.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        if(movie != null) {
            movieWidth = movie.width();
            movieHeight = movie.height();
        }

        // Width: an exact spec is used as it is, an at-most spec is capped at the movie width, and
        // otherwise the natural width is used with scale 1. For example, a 100 px wide movie under
        // at-most 300 gets width 100 and scale 1, and under at-most 60 gets 60 and 0.6.
        if (measureModeWidth == MeasureSpec.EXACTLY) {
            width = measureWidth;
            if(movie != null)
                scaleX = (float)width / (float)movieWidth;
        } else if (measureModeWidth == MeasureSpec.AT_MOST) {
            width = measureWidth;
            if (movie != null) {
                if (measureWidth > movieWidth)
                    width = movieWidth;

                scaleX = (float)width / (float)movieWidth;
            }
        } else {
            width = movieWidth;
            scaleX = 1;
        }

        if (measureModeHeight == MeasureSpec.EXACTLY) {
            height = measureHeight;
            if(movie != null)
                scaleY = (float)height / (float)movieHeight;
        } else if (measureModeHeight == MeasureSpec.AT_MOST) {
            height = measureHeight;
            if (movie != null) {
                if (measureHeight > movieHeight)
                    height = movieHeight;

                // With room to spare and a scaled width, the height follows the width, capped by
                // the spec. For example, a 100x50 movie with an exact width of 200 gets scaleX 2,
                // and an at-most height of 300 gives min(100, 300) = 100 and scaleY 2. Without
                // width scaling, the height was set to movieHeight above, so scaleY is 1.
                if (measureHeight > movieHeight) {
                    if (scaleX != 1) {
                        height = Math.min(Math.round(movieHeight * scaleX), measureHeight);
                        scaleY = (float) height / (float) movieHeight;
                    } else {
                        scaleY = (float) movieHeight / (float) height;
                    }
                } else {
                    // Without enough room, the height fills the spec and scales on its own: a 50
                    // px tall movie under at-most 40 gets scaleY 0.8 even when scaleX is 1.
                    scaleY = (float) height / (float) movieHeight;
                }
            }
        } else {
            // With no height limit, scaleX is reused so the aspect ratio is kept.
            if (scaleX != 1) {
                height = Math.round(movieHeight * scaleX);
                scaleY = scaleX;
            } else {
                height = movieHeight;
                scaleY = 1;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted white on every frame, even when no movie is set.
        canvas.drawColor(Color.WHITE);

        if (movie != null) {
            if (paused) {
                movie.setTime(0);
            } else {
                long now = SystemClock.uptimeMillis();
                if (startTime == 0) {
                    startTime = now;
                }
                // Still images report a duration of 0
                int duration = movie.duration();
                // Loops playback: with a 1000 ms duration and 2350 ms elapsed, frame time 350 is
                // shown.
                int dur = duration > 0 ? (int) ((now - startTime) % duration) : 0;
                movie.setTime(dur);
            }
            // Save and restore keep the scale from affecting later drawing on this canvas.
            canvas.save();
            canvas.scale(scaleX, scaleY);
            movie.draw(canvas, 0, 0);
            canvas.restore();

            // Each unpaused frame requests the next one, which drives the animation. From Jelly
            // Bean on, postInvalidateOnAnimation ties the redraw to the next display frame.
            if (!paused) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postInvalidateOnAnimation();
                } else {
                    invalidate();
                }
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. On an IOException it returns
     * the bytes read so far, and an empty stream gives an empty array.
     */
    private byte[] readStream(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(buffer.length);
        try {
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                byteStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteStream.toByteArray();
    }
}
