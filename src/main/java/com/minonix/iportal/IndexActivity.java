/*
 * Puts the home-card manager fragment into the window's content root.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Hosts the home-card manager. */
public class IndexActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, when the restored fragment is already there; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new IndexCardManageFragment()).commit();
		}
	}
}
