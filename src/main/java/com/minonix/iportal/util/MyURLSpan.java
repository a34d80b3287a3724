package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.minonix.iportal.app.HtmlAppActivity;

/**
 * A link in a message's text. When the message carries a link of its own, the tap is left to the
 * bubble, which opens that; otherwise the address opens in HtmlAppActivity.
 */
public class MyURLSpan extends URLSpan {

	private final Context context;
	private final boolean hasLink;

	public MyURLSpan(Context context, String url, boolean hasLink) {
		super(url);
		this.context = context;
		this.hasLink = hasLink;
	}

	@Override
	public void onClick(View widget) {
		// When hasLink is true the tap does nothing here, and the bubble's own click handles it.
		if (!hasLink) {
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
			context.startActivity(new Intent(context, HtmlAppActivity.class).putExtra("appUrl", getURL())
					.putExtra("appName", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
