package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF (android.graphics.Movie), scaled to fit the view and centred. While not
 * paused it redraws itself every frame; a paused movie keeps its current frame.
 */
public class GifView extends View {

    private Movie movie;
    private boolean paused;
    private long movieStart;
    private int currentTime;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int rawResId) {
        try (InputStream in = getResources().openRawResource(rawResId)) {
            setMovie(Movie.decodeStream(in));
        } catch (IOException ignored) {
            // The movie is already decoded; only closing the stream failed.
        }
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        movieStart = 0;
        currentTime = 0;
        invalidate();
    }

    public Movie getMovie() {
        return movie;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Continue from the frame where the movie was paused.
            movieStart = SystemClock.uptimeMillis() - currentTime;
        }
        invalidate();
    }

    /**
     * Only a shown view needs to resume playing.
     */
    public boolean canResume() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        if (!paused) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            currentTime = (int) ((now - movieStart) % duration);
        }
        movie.setTime(currentTime);
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}
