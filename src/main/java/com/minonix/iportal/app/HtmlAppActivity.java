/*
 * Opens the intent's appUrl in a full-screen WebView with JavaScript on, titled with appName.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

/** Shows a web page ("appUrl") under its title ("appName"). */
public class HtmlAppActivity extends SherlockActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("appName"));
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a client set, links followed in the page load in this view instead of being handed
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("appUrl"));
	}
}
