/*
 * Hides the on-screen keyboard by asking the input method service to close it for the window that
 * the given view is attached to.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtil {

	public static void hideSoftInput(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
