package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The image view of an action bar's loading icon. */
public class PowerImageView extends ImageView {

	/**
	 * Only the constructor that layout inflation calls.
	 */
	public PowerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
