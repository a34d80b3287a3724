package com.minonix.iportal.http;

import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/** The JSON reply handler that every server call uses; a failure is logged. */
public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// Only the status and the exception are logged; errorResponse is dropped.
		SeuLogUtil.error(SudyJsonHttpResponseHandler.class.getName(), "request failed: " + statusCode, throwable);
	}

	/**
	 * loopj 1.4.4 hands each reply to a Handler that holds this object only weakly, so a garbage
	 * collection between the request's end and the reply's turn on the looper loses the reply. The
	 * reply is posted to that Handler here, with this object held until it is handled.
	 */
	@Override
	protected void sendMessage(final Message msg) {
		// In synchronous mode, or with no Handler to post to, the reply is handled as the base
		// class does.
		if (getUseSynchronousMode() || msg.getTarget() == null) {
			super.sendMessage(msg);
		} else if (!Thread.currentThread().isInterrupted()) {
			// The Runnable keeps strong references to msg and this until the looper runs it.
			msg.getTarget().post(new Runnable() {
				@Override
				public void run() {
					handleMessage(msg);
				}
			});
		}
	}
}
