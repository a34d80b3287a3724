/*
 * An upgrader whose update step only writes an error-level log line tagged with its class name.
 */
package com.minonix.mobile.init.custom.nju;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.ICustomUpgrader;

public class NjuCustom20_4 implements ICustomUpgrader {

	@Override
	public void doUpdate(Context context) {
		Log.e("NjuCustom20_4", "NjuCustom20_4");
	}

}
