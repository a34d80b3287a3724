package com.minonix.iportal.ui.common;

import android.util.DisplayMetrics;

public class UICommonUtil {

	/** Converts a size in dip to pixels for the given display. */
	public static int convertPXToDIP(DisplayMetrics dm, int dip) {
		// Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5, so 5.
		return (int) (dip * dm.density + 0.5f);
	}
}
