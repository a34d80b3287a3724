package com.minonix.iportal.util;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** Lets the links of a message's text be tapped. */
public class LinkMovementClickMethod extends LinkMovementMethod {

	private static LinkMovementClickMethod instance;

	/**
	 * Every text view shares one instance, which is created on the first call.
	 */
	public static MovementMethod getInstance_2() {
		if (instance == null) {
			instance = new LinkMovementClickMethod();
		}
		return instance;
	}
}
