package com.minonix.iportal.service.xmpp;

/**
 * Receives the IM server's reply to a command or message on the main thread: first
 * onRecieveResponse, then success; failure when the reply cannot be had.
 */
public class IQResponseHandler {

	/**
	 * All three do nothing here, so a subclass overrides only those it needs.
	 */
	protected void onRecieveResponse(String content) {
	}

	protected void success(String content) {
	}

	protected void failure(int errorCode, String errorMsg) {
	}
}
