/*
 * Lists the JPG, JPEG and PNG files lying directly in the public Pictures folder. A tap copies the
 * file to the app's image folder under a picked_ name and returns that copy's path.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a picture from the device's Pictures folder; returns as "realUrl" the path of the app's own
 * copy, which the sending screen may move, so the user's original stays where it was.
 */
public class SelectArticlePicWindow extends SherlockActivity {

	/**
	 * Parallel to the adapter's names, so a row position picks its file.
	 */
	private final List<File> pictures = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择图片");
		// listFiles gives null when the folder is missing or unreadable, so the loop below falls
		// back to no files.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		List<String> names = new ArrayList<String>();
		for (File file : files == null ? new File[0] : files) {
			// The name is lowercased first, so "IMG_1.JPG" matches; subfolders and other file
			// types are skipped.
			if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
				pictures.add(file);
				names.add(file.getName());
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File copy = new File("/sdcard/com.minonix.iportal/image/", "picked_" + pictures.get(position).getName());
				try {
					// Creates the image folder if it does not exist yet, before copying into it.
					copy.getParentFile().mkdirs();
					SeuUtil.copyFile(pictures.get(position), copy);
				} catch (IOException e) {
					SeuLogUtil.error(SelectArticlePicWindow.class.getName(), "copy", e);
				}
				setResult(RESULT_OK, new Intent().putExtra("realUrl", copy.getPath()));
				finish();
			}
		});
		setContentView(list);
	}
}
