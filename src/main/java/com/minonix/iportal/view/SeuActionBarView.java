package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.edu.cumt.iportal.R;

/**
 * The action bar of the message screens: SeuActionBarView1, whose center image is the loading icon
 * (a PowerImageView with id title_actionbar_icon_base) that a screen may hide.
 */
public class SeuActionBarView extends SeuActionBarView1 {

	public SeuActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gives the inherited center image the id the message screens look it up by.
		findViewById(R.id.title_actionbar_icon_base_1).setId(R.id.title_actionbar_icon_base);
	}

	public static class ActionBarBuilder extends ActionBarBuilder1 {

		public ActionBarBuilder(Context context) {
			super(context);
		}

		/**
		 * Same as LeftViewOptions, under a lowercase name; it returns the base builder.
		 */
		public ActionBarBuilder1 leftViewOptions(int leftViewResId, int leftBackGroundResId,
				View.OnClickListener leftListener) {
			return LeftViewOptions(leftViewResId, leftBackGroundResId, leftListener);
		}
	}
}
