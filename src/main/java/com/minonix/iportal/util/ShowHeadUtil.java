/*
 * Shows users' head pictures in image views. The user's photo address is loaded through the shared
 * image loader when the user has a photo and the address is not empty; otherwise the default head
 * is set. The one instance is made from the application context on the first call and holds the
 * load options, which cache photos in memory and show the default head while loading and on
 * failure. Ids can first be looked up in the address book in one query, and each result then
 * passed to showListHead.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.edu.cumt.iportal.R;

/** Shows users' head pictures: the user's photo where there is one, else the default head. */
public class ShowHeadUtil {

	private static ShowHeadUtil instance;

	private final Context context;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my).showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
			.build();

	private ShowHeadUtil(Context context) {
		// Uses the application context, so the singleton does not hold the activity that first
		// asked for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized ShowHeadUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ShowHeadUtil(context);
		}
		return instance;
	}

	/** The head pictures of the address book's users among the given ids. */
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] userIds) {
		// Ids that are not in the user table get no entry, and a database error gives an empty
		// map.
		Map<Long, ShowHeadResult> results = new HashMap<Long, ShowHeadResult>();
		try {
			for (User user : DBHelper.getInstance(context).getUserDao().queryBuilder().where()
					.in("id", Arrays.asList(userIds)).query()) {
				results.put(user.getId(), new ShowHeadResult(user.isHasPhoto(), user.getIconUrl()));
			}
		} catch (SQLException e) {
			SeuLogUtil.error(ShowHeadUtil.class.getName(), "head", e);
		}
		return results;
	}

	public void showListHead(ShowHeadResult result, ImageView imageView, long userId) {
		// A null result, as for an id missing from the map, falls through to the default head.
		show(result != null && result.hasPhoto, result == null ? null : result.iconUrl, imageView);
	}

	public void showFriendListHead(Friend friend, ImageView imageView) {
		show(friend.isHasPhoto(), friend.getIconUrl(), imageView);
	}

	public void showContactListHead(User user, ImageView imageView) {
		show(user.isHasPhoto(), user.getIconUrl(), imageView);
	}

	public void showNormalDetailHead(String userId, ImageView imageView) {
		// The map is keyed by Long, so the string id is parsed to find its entry. An id that is
		// not in the address book gives null and so the default head.
		showListHead(queryShowHeadResult(new String[] { userId }).get(Long.parseLong(userId)), imageView,
				Long.parseLong(userId));
	}

	private void show(boolean hasPhoto, String iconUrl, ImageView imageView) {
		// All three conditions must hold before a load; for example, hasPhoto true with an empty
		// address still shows the default head.
		if (hasPhoto && iconUrl != null && iconUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(iconUrl, imageView, options);
		} else {
			imageView.setImageResource(R.drawable.nologon_my);
		}
	}
}
