package com.minonix.iportal.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/** The JSON reply handler that every server call uses; a failure is logged. */
public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		SeuLogUtil.error(SudyJsonHttpResponseHandler.class.getName(), "request failed: " + statusCode, throwable);
	}
}
