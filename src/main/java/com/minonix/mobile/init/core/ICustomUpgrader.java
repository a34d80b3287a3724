package com.minonix.mobile.init.core;

import android.content.Context;

/** One upgrade step that a custom build runs. */
public interface ICustomUpgrader {

	/**
	 * Runs one upgrade step; gets the Context to work with.
	 */
	void doUpdate(Context context);
}
