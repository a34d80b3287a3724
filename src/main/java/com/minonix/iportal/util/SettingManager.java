package com.minonix.iportal.util;

/** Settings shared by the message screens. */
public class SettingManager {

	/** Messages read or fetched in one page. */
	public static int PageSize = 20;
}
