package com.minonix.iportal.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SeuUtil {

	/** The app's log tag. */
	public static final String SUDY_TAG = "iportal";

	/** Shows the GIF in the list's place while the list is empty; returns the view that shows it. */
	public static GifMovieView setListEmptyView(Context ctx, ListView listView, int resId) {
		GifMovieView emptyView = new GifMovieView(ctx);
		emptyView.setMovieResource(resId);
		// The view starts hidden, and setEmptyView shows it only while the adapter is empty.
		emptyView.setVisibility(ListView.GONE);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		return emptyView;
	}

	/** As setListEmptyView, on a gray ground. */
	public static GifMovieView setListGrayEmptyView(Context ctx, ListView listView, int resId) {
		GifMovieView emptyView = setListEmptyView(ctx, listView, resId);
		emptyView.setBackgroundColor(0xFFEEEEEE);
		return emptyView;
	}

	public static void copyFile(File from, File to) throws IOException {
		// Both streams close on every path. An existing target file is overwritten.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			// Chunks of up to 8192 bytes are copied until read returns -1 at end of file.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
	}
}
