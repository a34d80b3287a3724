/*
 * Syncs the signed-in user's friend groups and friends with the server by version. The stored
 * version, if any, goes with the request. On a full reply, saveGroups deletes this user's groups
 * and friends and rewrites them from the groups array, using toFriend for each friend. Only then
 * is the new version stored. A full reply and an unchanged one both mark the two group screens as
 * initialised and post the ok event.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.MsgGroupManageActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/** Brings the signed-in user's groups and friends from the server into the database. */
public class FriendUtil {

	/**
	 * Sends the friend list version the device holds; the server answers "-1" when it is current,
	 * else the whole list, which replaces the user's groups and friends. "ok" is posted either way.
	 */
	public static void initFriendFomeNet(final Context context) {
		final long userId = SeuMobileUtil.getLoginUserId(context);
		// The key is per user, e.g. user 1001 uses 1001friend_list_version, so accounts on one
		// device keep separate versions.
		final String versionKey = userId + "friend_list_version";
		RequestParams params = new RequestParams();
		String version = SeuMobileUtil.getStringFromSharedPreferences(context, versionKey);
		// With no stored version the parameter is left out, which asks for the whole list.
		if (version.length() > 0) {
			params.put("version", version);
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String result = response.getString("result");
					if (result.equals("1")) {
						saveGroups(context, userId, response.getJSONArray("data"));
						// Stored only after saving succeeds, so an exception in saveGroups keeps
						// the old version and the next call fetches the list again.
						SeuMobileUtil.putStringFromSharedPreferences(context, versionKey, response.getString("version"));
					}
					if (result.equals("1") || result.equals("-1")) {
						// Set before the event, so screens that check these flags see the data as
						// ready.
						FriendGroupManageActivity.initDone = true;
						MsgGroupManageActivity.initDone = true;
						BusProvider.getInstance().post(new FriendInitCompleteEvent("ok"));
					} else {
						// Any other result logs the reason and posts nothing.
						SeuLogUtil.error(FriendUtil.class.getName(), response.getString("reason"));
					}
				} catch (Exception e) {
					SeuLogUtil.error(FriendUtil.class.getName(), "解析json数据失败", e);
				}
			}
		});
	}

	private static void saveGroups(Context context, long userId, JSONArray groups) throws JSONException, SQLException {
		Dao<Group, Long> groupDao = DBHelper.getInstance(context).getGroupDao();
		Dao<Friend, Long> friendDao = DBHelper.getInstance(context).getFriendDao();
		DeleteBuilder<Group, Long> deleteGroups = groupDao.deleteBuilder();
		// Only this owner's rows are deleted, so other accounts' data on the device stays.
		deleteGroups.where().eq("ownerId", userId);
		deleteGroups.delete();
		DeleteBuilder<Friend, Long> deleteFriends = friendDao.deleteBuilder();
		deleteFriends.where().eq("ownerId", userId);
		deleteFriends.delete();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject obj = groups.getJSONObject(i);
			Group group = new Group();
			group.setId(obj.getLong("id"));
			group.setName(obj.getString("name"));
			group.setSort(obj.getInt("sort"));
			group.setSystem(obj.getString("isSystem").equals("1"));
			group.setBlackList(obj.getString("isBlackList").equals("1"));
			// The owner comes from the signed-in id, not from the reply.
			group.setOwnerId(userId);
			groupDao.createOrUpdate(group);
			JSONArray friends = obj.getJSONArray("friends");
			for (int j = 0; j < friends.length(); j++) {
				Friend friend = toFriend(friends.getJSONObject(j));
				// Each friend is tied to the group it was listed under and to the signed-in owner.
				friend.setGroupId(group.getId());
				friend.setOwnerId(userId);
				friendDao.createOrUpdate(friend);
			}
		}
	}

	private static Friend toFriend(JSONObject data) throws JSONException {
		Friend friend = new Friend();
		friend.setId(data.getLong("id"));
		friend.setUserId(data.getLong("userId"));
		friend.setLoginName(data.getString("loginName"));
		friend.setIconUrl(data.getString("iconUrl"));
		friend.setHasPhoto(data.getString("hasPhoto").equals("1"));
		friend.setSex(data.getString("sex"));
		friend.setMobilePhone(data.getString("mobilePhone"));
		// The reply's telePhone and noteName fill telephone and remark. Any missing key throws
		// JSONException, which stops the whole save.
		friend.setTelephone(data.getString("telePhone"));
		friend.setEmail(data.getString("email"));
		friend.setPinyin(data.getString("pinyin"));
		friend.setRemark(data.getString("noteName"));
		friend.setUserName(data.getString("userName"));
		return friend;
	}
}
