package com.minonix.iportal.events;

/** Posted when the friends and groups have been loaded from the server; msg is "ok" on success. */
public class FriendInitCompleteEvent {

	public String msg;

	/**
	 * Subscribers should treat any msg other than "ok" as a failed load.
	 */
	public FriendInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}
