package com.minonix.iportal.util;

import android.content.Context;

import cn.edu.cumt.iportal.R;

/**
 * The portal server's addresses, built at start from the setting "server_address" (a preference,
 * else the string resource of that name).
 */
public class Urls {

	public static String SERVER;

	public static String Login_URL;

	public static void init(Context ctx) {
		SERVER = SeuMobileUtil.getStringFromSharedPreferences(ctx, "server_address");
		if (SERVER.length() == 0) {
			SERVER = ctx.getString(R.string.server_address);
		}
		Login_URL = SERVER + "/login";
	}
}
