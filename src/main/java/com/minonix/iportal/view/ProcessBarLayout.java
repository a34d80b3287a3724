/*
 * Draws a progress bar from two images: the second image's width is set to the fraction
 * count/total of the first image's measured width. setMax stores the total, and each setPrecess
 * call stores the count and schedules one resize just before the next frame. The total must be set
 * to a non-zero value first, since the resize divides by it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.edu.cumt.iportal.R;

public class ProcessBarLayout extends LinearLayout {
	private Context mCtx;
	
	private ImageView oneView;
	private ImageView twoView;
	private int total = 0;
	private int count = 0;

	public ProcessBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mCtx = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.processbar_layout, this, true);
		oneView = (ImageView) mView.findViewById(R.id.image_one);
		twoView = (ImageView) mView.findViewById(R.id.image_two);
	}

	/**
	 * Must be non-zero before any resize runs; with 0 the division in onPreDraw throws
	 * ArithmeticException.
	 */
	public void setMax(int _total) {
		total = _total;
	}

	public void setPrecess(int _count) {
		count = _count;
		// Each call adds its own one-shot listener, so several calls before a frame each resize
		// once, and all of them read the latest count.
		refreshView();
	}

	private void refreshView() {
		ViewTreeObserver vto = oneView.getViewTreeObserver();
		// The listener sizes the bar before the next frame once, then removes itself.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				oneView.getViewTreeObserver().removeOnPreDrawListener(this);
				// The measured width is only valid after layout, which is why the resize waits for
				// the pre-draw pass instead of running right away.
				int width = oneView.getMeasuredWidth();
				// The multiplication comes first so integer division keeps precision: width 300,
				// count 3, total 10 gives 3*300/10 = 90 pixels, whereas 3/10*300 would give 0.
				int _width = count*width/total;
				// Both values are in pixels, so the filled part is always 20 pixels high whatever
				// the screen density.
				LinearLayout.LayoutParams params = new LayoutParams(_width, 20);
				twoView.setLayoutParams(params);
				return true;
			}
		});
	}
}
