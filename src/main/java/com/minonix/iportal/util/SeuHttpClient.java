package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client that every screen posts through. A request whose params need login carries
 * the signed-in session as "sessionId".
 */
public class SeuHttpClient extends AsyncHttpClient {

	private static SeuHttpClient client;
	private static Context appContext;

	public static void init(Context context) {
		// The application context is used so that holding it statically keeps no activity alive.
		appContext = context.getApplicationContext();
	}

	public static synchronized SeuHttpClient getClient() {
		if (client == null) {
			client = new SeuHttpClient();
		}
		return client;
	}

	/** Cancels the requests the screen started. */
	public void cancelByContext(Context context) {
		// Passing true also interrupts requests that are already running.
		cancelRequests(context, true);
	}

	@Override
	public RequestHandle post(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		// The session is read at each post, so a new sign-in takes effect at once. It is "" when
		// nobody is signed in.
		if (params != null && params.isNeedLogin()) {
			// This needs init to have been called first.
			params.put("sessionId", SeuMobileUtil.getStringFromSharedPreferences(appContext, "login_session"));
		}
		return super.post(context, url, params, responseHandler);
	}

	/**
	 * Each request runs in a context of its own over the client's shared one: the connection of a
	 * request is kept in its context, and requests run up to ten at once.
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		// The wrapping context keeps this request's own attributes and reads through to the shared
		// context, so one request's connection state is not seen by another.
		return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler,
				context);
	}
}
