package com.minonix.iportal.ui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Puts a screen's own view in place of the action bar's title. */
public class CommonActionBar {

	private static final CommonActionBar INSTANCE = new CommonActionBar();

	public static CommonActionBar getInstance() {
		return INSTANCE;
	}

	/**
	 * Shows the layout as the action bar on the given background, with text in textId and the
	 * three listeners on their views.
	 */
	public void setActionBar(Activity activity, int layoutId, Drawable background, String text, int textId,
			int backId, View.OnClickListener backListener, int funId, View.OnClickListener funListener, int moreId,
			View.OnClickListener moreListener) {
		View view = LayoutInflater.from(activity).inflate(layoutId, null);
		((TextView) view.findViewById(textId)).setText(text);
		view.findViewById(backId).setOnClickListener(backListener);
		view.findViewById(funId).setOnClickListener(funListener);
		view.findViewById(moreId).setOnClickListener(moreListener);
		setActionBar(activity, view, background);
	}

	private void setActionBar(Activity activity, View view, Drawable background) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setBackgroundDrawable(background);
	}
}
