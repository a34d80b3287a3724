package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minonix.iportal.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SeuMobileUtil {

	/** Request code of the sign-in screen; callers check it in onActivityResult. */
	public static final int LOGIN_REQUEST_CODE = 3002;

	private static final String PREFS_NAME = "seu_mobile";

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringFromSharedPreferences(Context ctx, String key) {
		return getPreferences(ctx).getString(key, "");
	}

	public static void putStringFromSharedPreferences(Context ctx, String key, String value) {
		getPreferences(ctx).edit().putString(key, value).commit();
	}

	public static long getLongFromSharedPreferences(Context ctx, String key) {
		return getPreferences(ctx).getLong(key, 0);
	}

	public static void putLongFromSharedPreferences(Context ctx, String key, long value) {
		getPreferences(ctx).edit().putLong(key, value).commit();
	}

	/** The signed-in user's id from the "login_user" JSON, or 0 when nobody is signed in. */
	public static long getLoginUserId(Context ctx) {
		String userJson = getStringFromSharedPreferences(ctx, "login_user");
		if (userJson.length() > 0) {
			try {
				return Long.parseLong(new JSONObject(userJson).get("userId").toString());
			} catch (JSONException e) {
				SeuLogUtil.error(SeuMobileUtil.class.getName(), "login_user", e);
			}
		}
		return 0;
	}

	public static void startLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
	}
}
