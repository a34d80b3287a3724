package com.minonix.iportal.util;

/** The screen size the picture viewer fits pictures to, set by the screen that opens it. */
public class DeviceInfo {

	/**
	 * Zero until a screen sets them.
	 */
	public static int displayHeight;
	public static int screenWidth;
}
