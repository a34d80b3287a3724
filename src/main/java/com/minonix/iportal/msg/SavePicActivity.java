/*
 * Offers to save a picture. The save button takes the URL from the "imgUrl" extra and finds the
 * picture in the image loader's disk cache, or else in the local jpg named by the URL's messageId.
 * It copies the picture into a download folder under the MD5 of the URL, then sends media scanner
 * broadcasts so the file can be indexed. The cancel button just closes the screen.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.io.IOException;

/**
 * 保存图片界面
 */
public class SavePicActivity extends Activity {

	private RadioButton savePicture;
	private RadioButton conceOption;

	private View.OnClickListener savePicListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = getIntent();
			// The extra must be present; it is converted to a string and trimmed before it is used
			// as the cache key.
			String url = it.getExtras().get("imgUrl").toString().trim();
			File file = ImageLoader.getInstance().getDiskCache().get(url);
			if (file == null || !file.exists()) {
				// A picture shown from the local image folder was never downloaded by the loader.
				file = new File("/sdcard/com.minonix.iportal/image/" + Uri.parse(url).getQueryParameter("messageId") + ".jpg");
			}
			String fname = "jpg";
			// The destination name depends only on the URL, so saving the same picture a second
			// time takes the "already saved" branch.
			String out = "/sdcard/com.minonix.iportal/download/" + MdUtil.MD5(url) + "." + fname;
			File newFile = new File(out);
			if (!newFile.getParentFile().exists()) {
				// Only the last folder level is created here, so the folder that contains it must
				// already exist.
				newFile.getParentFile().mkdir();
			}
			if (!newFile.exists()) {
				try {
					SeuUtil.copyFile(file, newFile);
					Toast.makeText(getApplicationContext(), "图片已成功保存至：" + out, Toast.LENGTH_LONG).show(); 
					// Sends two broadcasts: a scan of the single file, and a second one with the
					// directory-scan action for the same path.
					scanPhoto(out);
					scanDirAsync(out);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_LONG).show();
				} finally {
					// The screen closes after a copy whether it succeeded or failed; in the
					// already-saved branch it stays open.
					finish();
				}
			} else {
				Toast.makeText(getApplicationContext(), "图片已保存过了", Toast.LENGTH_LONG).show();;
			}
		}
	};

	private View.OnClickListener conceOptionListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		savePicture = (RadioButton) findViewById(R.id.btn_save_pic);
		conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);

		savePicture.setOnClickListener(savePicListener);
		conceOption.setOnClickListener(conceOptionListener);
	}

	private void scanPhoto(String imgFileName) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imgFileName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		getApplicationContext().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Action string for the directory-scan broadcast sent by scanDirAsync.
	 */
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	public void scanDirAsync(String imgFileName) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		File f = new File(imgFileName);
		scanIntent.setData(Uri.fromFile(f));
		getApplicationContext().sendBroadcast(scanIntent);
	}
}
