/*
 * Turns message text into a spannable string whose web addresses can be tapped. Linkify finds the
 * addresses. Each URLSpan it adds is then swapped for one whose tap calls the listener when one is
 * set, or else opens the address in HtmlAppActivity.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import com.minonix.iportal.app.HtmlAppActivity;

/**
 * Turns a message's text into what the bubble shows: its web addresses become links that open in
 * HtmlAppActivity, or that tell the OnUrlClickListener when one is set.
 */
public class SmileyParser {

	private final Context context;
	private OnUrlClickListener urlClickListener;

	public SmileyParser(Context context) {
		this.context = context;
	}

	public void setOnUrlClickListener(OnUrlClickListener listener) {
		this.urlClickListener = listener;
	}

	public CharSequence replace(String text) {
		SpannableString spannable = new SpannableString(text);
		Linkify.addLinks(spannable, Linkify.WEB_URLS);
		// The listener is read once when replace runs, so a listener set afterwards only affects
		// text replaced after that.
		final OnUrlClickListener listener = urlClickListener;
		for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			// The Linkify span is removed before the new one is set on the same range, so each
			// link has exactly one click handler.
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void onClick(View widget) {
					if (listener != null) {
						listener.onClickUrl();
					} else {
						// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is
						// not an activity.
						context.startActivity(new Intent(context, HtmlAppActivity.class).putExtra("appUrl", getURL())
								.putExtra("appName", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
