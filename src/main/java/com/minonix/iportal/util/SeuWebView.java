package com.minonix.iportal.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view that the app's pages load in. */
public class SeuWebView extends WebView {

	/**
	 * This two-argument constructor lets the view be inflated from layouts.
	 */
	public SeuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
