/*
 * Decodes a raw resource as a Movie and, if that gives null, loads the same resource as a Drawable
 * instead; onMeasure and onDraw use whichever one is set and center it in the view. While a movie
 * with a positive duration is drawn, each onDraw picks the frame from the time elapsed and
 * invalidates again, so the drawing repeats.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Plays a GIF resource, looping; shows it still where it cannot be played. */
public class GifMovieView extends View {

	private Movie movie;
	/** The picture, shown still where the GIF cannot be played. */
	private Drawable still;
	private long movieStart;

	public GifMovieView(Context context) {
		super(context);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int resId) {
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		// After this line at most one of movie and still is set, and the other methods test movie
		// first.
		still = movie == null ? getResources().getDrawable(resId) : null;
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null) {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
					resolveSize(movie.height(), heightMeasureSpec));
		} else if (still != null) {
			setMeasuredDimension(resolveSize(still.getIntrinsicWidth(), widthMeasureSpec),
					resolveSize(still.getIntrinsicHeight(), heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			if (still != null) {
				int left = (getWidth() - still.getIntrinsicWidth()) / 2;
				int top = (getHeight() - still.getIntrinsicHeight()) / 2;
				still.setBounds(left, top, left + still.getIntrinsicWidth(), top + still.getIntrinsicHeight());
				still.draw(canvas);
			}
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Zero means not yet started; setMovieResource sets it back to zero so a new resource
		// starts at its first frame.
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		// E.g. 2500 ms since the start with a 1000 ms duration gives setTime(500); a zero duration
		// draws the first frame and asks for no redraw.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
		if (duration > 0) {
			invalidate();
		}
	}
}
