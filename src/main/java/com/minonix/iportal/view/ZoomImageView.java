/*
 * Feeds every touch to a ScaleGestureDetector and multiplies a running scale by each step's
 * factor, kept between 1 and 4. That scale is set as the view's own scale, not the image matrix.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** A picture that pinching zooms, between its size and four times it. */
public class ZoomImageView extends ImageView {

	private final ScaleGestureDetector detector;
	private float scale = 1f;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// E.g. at 3.5 a factor of 1.5 gives 5.25, which is cut to 4.
				scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}
}
