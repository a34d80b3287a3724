package com.minonix.iportal.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minonix.iportal.view.GifMovieView;

public class SeuUtil {

	/** The app's log tag. */
	public static final String SUDY_TAG = "iportal";

	/** Shows the GIF in the list's place while the list is empty; returns the view that shows it. */
	public static GifMovieView setListEmptyView(Context ctx, ListView listView, int resId) {
		GifMovieView emptyView = new GifMovieView(ctx);
		emptyView.setMovieResource(resId);
		emptyView.setVisibility(ListView.GONE);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		return emptyView;
	}
}
