package com.minonix.iportal.util;

import com.loopj.android.http.AsyncHttpClient;

/** The one HTTP client that every screen posts through. */
public class SeuHttpClient extends AsyncHttpClient {

	private static SeuHttpClient client;

	public static synchronized SeuHttpClient getClient() {
		if (client == null) {
			client = new SeuHttpClient();
		}
		return client;
	}
}
