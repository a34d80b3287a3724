/*
 * Keeps sign-in state and other settings in one private preferences file, and finds the signed-in
 * user from them. init must run first, because getCurrentUser takes no context and reaches the
 * database through the stored one. The other calls take a context of their own. The user id is
 * parsed from the JSON stored under "login_user", and that id is the key for the user-table
 * lookup.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

public class SeuMobileUtil {

	/** Request code of the sign-in screen; callers check it in onActivityResult. */
	public static final int LOGIN_REQUEST_CODE = 3002;

	private static final String PREFS_NAME = "seu_mobile";

	private static Context appContext;

	/** Keeps the application, for the calls that take no context. */
	public static void init(Context context) {
		// The application context is stored in place of the one passed in, so the static field
		// holds no activity.
		appContext = context.getApplicationContext();
	}

	/** The signed-in user as the address book knows it, or null. */
	public static User getCurrentUser() {
		try {
			// When nobody is signed in, getLoginUserId returns 0, so the lookup is for id 0.
			return DBHelper.getInstance(appContext).getUserDao().queryForId(getLoginUserId(appContext));
		} catch (SQLException e) {
			SeuLogUtil.error(SeuMobileUtil.class.getName(), "user", e);
			return null;
		}
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringFromSharedPreferences(Context ctx, String key) {
		// A missing key reads as "" and not null, which is why callers such as getLoginUserId and
		// Urls.init test its length.
		return getPreferences(ctx).getString(key, "");
	}

	public static void putStringFromSharedPreferences(Context ctx, String key, String value) {
		// commit writes the change before returning, on the calling thread.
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
				// Going through toString accepts the id either as a JSON number or as a string, so
				// 42 and "42" both give 42.
				return Long.parseLong(new JSONObject(userJson).get("userId").toString());
			} catch (JSONException e) {
				SeuLogUtil.error(SeuMobileUtil.class.getName(), "login_user", e);
			}
		}
		// Also reached when the stored JSON cannot be parsed, so bad data reads the same as being
		// signed out.
		return 0;
	}

	public static void startLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
	}
}
