/*
 * A GridView whose three constructors all call init, which stores a size derived from the display
 * metrics in last; touch events go to GridView unchanged.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.minonix.iportal.ui.common.UICommonUtil;

public class IndexGridView extends GridView {

	private float lastX = 0;
	private float lastY = 0;
	private int last = 0;
	public IndexGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IndexGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexGridView(Context context) {
		super(context);
		init();
	}
	private void init() {
		// Computed once at construction through UICommonUtil from the device's display metrics and
		// the constant 120.
		last = UICommonUtil.convertPXToDIP(this.getResources().getDisplayMetrics(), 120);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

}
