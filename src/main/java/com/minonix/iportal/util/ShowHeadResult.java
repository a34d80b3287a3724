package com.minonix.iportal.util;

/** What is known of a user's head picture. */
public class ShowHeadResult {

	/**
	 * These fields are package-private, so ShowHeadUtil reads them directly.
	 */
	final boolean hasPhoto;
	final String iconUrl;

	ShowHeadResult(boolean hasPhoto, String iconUrl) {
		this.hasPhoto = hasPhoto;
		this.iconUrl = iconUrl;
	}
}
