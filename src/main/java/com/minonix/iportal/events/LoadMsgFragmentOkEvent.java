package com.minonix.iportal.events;

/** Posted when the messages tab has loaded the conversations from the server; msg is "ok". */
public class LoadMsgFragmentOkEvent {

	public String msg;

	/**
	 * Subscribers compare msg with "ok".
	 */
	public LoadMsgFragmentOkEvent(String msg) {
		this.msg = msg;
	}
}
