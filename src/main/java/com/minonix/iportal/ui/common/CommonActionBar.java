/*
 * Replaces the action bar's icon and title with a custom view stretched across the bar, and sets
 * the bar's background. The public overloads differ only in how that view is made. It can be given
 * as is, inflated from a layout with a label and three click listeners, or inflated with a
 * disabled EditText title. Each path ends in the private method, which does the bar setup.
 */
package com.minonix.iportal.ui.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import cn.edu.cumt.iportal.R;

/** Puts a screen's own view in place of the action bar's title. */
public class CommonActionBar {

	/**
	 * The single instance holds no state and only groups these calls.
	 */
	private static final CommonActionBar INSTANCE = new CommonActionBar();

	public static CommonActionBar getInstance() {
		return INSTANCE;
	}

	public ActionBar setActionBar(SherlockActivity activity, View view, Drawable background) {
		return setActionBar(activity.getSupportActionBar(), view, background);
	}

	public ActionBar setActionBar(SherlockFragmentActivity activity, View view, Drawable background) {
		return setActionBar(activity.getSupportActionBar(), view, background);
	}

	/**
	 * Shows the layout as the action bar on the given background, with text in textId and the
	 * three listeners on their views.
	 */
	public void setActionBar(SherlockActivity activity, int layoutId, Drawable background, String text, int textId,
			int backId, View.OnClickListener backListener, int funId, View.OnClickListener funListener, int moreId,
			View.OnClickListener moreListener) {
		View view = inflate(activity, layoutId);
		((TextView) view.findViewById(textId)).setText(text);
		// Each id must exist in the layout, else findViewById returns null and this line throws.
		view.findViewById(backId).setOnClickListener(backListener);
		view.findViewById(funId).setOnClickListener(funListener);
		view.findViewById(moreId).setOnClickListener(moreListener);
		setActionBar(activity, view, background);
	}

	/** A bar whose title is an EditText, not editable until the screen enables it. */
	public void setActionBar(SherlockFragmentActivity activity, String title) {
		View view = inflate(activity, R.layout.actionbar_title_edit);
		EditText titleView = (EditText) view.findViewById(R.id.title_actionbar_icon_title_edit);
		titleView.setText(title);
		// Disabled here, so the title reads as plain text until a screen turns editing on.
		titleView.setEnabled(false);
		setActionBar(activity, view, activity.getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private static View inflate(Activity activity, int layoutId) {
		// Inflated with no parent, so the layout root's own size is lost; the MATCH_PARENT params
		// given with the custom view restore it.
		return LayoutInflater.from(activity).inflate(layoutId, null);
	}

	private ActionBar setActionBar(ActionBar actionBar, View view, Drawable background) {
		// Home and title are hidden and the custom view enabled, so the view shows alone in the
		// bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setBackgroundDrawable(background);
		return actionBar;
	}
}
