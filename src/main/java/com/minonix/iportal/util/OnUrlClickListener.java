package com.minonix.iportal.util;

/** Told when a link in a message is tapped, in place of opening it. */
public interface OnUrlClickListener {

	/**
	 * No address is passed; the listener only learns that a link was tapped.
	 */
	void onClickUrl();
}
