package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	private static final int MAX_SIDE = 1280;

	/** Shows the image at the uri (a web address or "drawable://<id>") with the given options. */
	public static void showNetWorkRoundImage(String uri, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	/** The picture in the file, sampled down to at most about 1280 pixels a side; null if unreadable. */
	public static Bitmap compress(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the picture's size into outWidth and outHeight, without loading its
		// pixels, so the sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles each time, so it is always a power of two. For example,
		// 4000x3000 gives a sample of 4 and a result of about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// BitmapFactory returns null when the file is missing or is not a picture.
		return BitmapFactory.decodeFile(path, options);
	}

	/** The bitmap scaled so that its longer side is at most maxSide pixels. */
	public static Bitmap resizeImage(Bitmap bitmap, int maxSide) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSide) {
			return bitmap;
		}
		// Multiplying before dividing keeps integer precision. For example, 2000x1500 with maxSide
		// 1000 gives 1000x750.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / longer,
				bitmap.getHeight() * maxSide / longer, true);
	}

	public static String imgToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The picture is encoded as JPEG at quality 80. NO_WRAP keeps the Base64 text on one line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap base64ToBitmap(String data, String unusedName, String unusedType) {
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
