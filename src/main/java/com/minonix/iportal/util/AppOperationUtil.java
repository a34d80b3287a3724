/*
 * Starts the HTML app screen for a MicroApp, passing its name and its main URL with the app's chat
 * parameters appended as query parameters.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.app.MicroApp;

import java.util.Map;

/** Opens an app of the portal: its page, with the parameters it is opened with. */
public class AppOperationUtil {

	private final Context context;

	public AppOperationUtil(Context context) {
		this.context = context;
	}

	public void openAppMethod(MicroApp app, Activity activity) {
		Uri.Builder url = Uri.parse(app.getMainUrl()).buildUpon();
		// A null parameter map leaves the URL as is; otherwise a URL ending in ?x=1 with {a=b}
		// ends in ?x=1&a=b.
		if (app.getChatParams() != null) {
			for (Map.Entry<String, String> param : app.getChatParams().entrySet()) {
				url.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		activity.startActivity(new Intent(context, HtmlAppActivity.class).putExtra("appUrl", url.build().toString())
				.putExtra("appName", app.getAppName()));
	}
}
