/*
 * Stand-in for the portal server's friend calls: friends and groups, the address book, and on the
 * IM side the "addFriend" command, on the PortalServer's in-memory store. Every change to a user's
 * friends or groups moves that user's friend list version on by one.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class FriendCalls {

	private static final long DEFAULT_GROUP = -1;
	private static final long BLACKLIST = -10;

	private final PortalServer server;
	private ChatCalls chats;

	private FriendCalls(PortalServer server) {
		this.server = server;
	}

	interface UserCall {
		JSONObject handle(JSONObject user, Map<String, String> params) throws JSONException;
	}

	static void register(PortalServer server) {
		FriendCalls calls = new FriendCalls(server);
		calls.signedIn("/friend/list", calls::list);
		calls.signedIn("/friend/check", calls::check);
		calls.signedIn("/friend/move", calls::move);
		calls.signedIn("/friend/moveFromBlacklist", calls::moveFromBlacklist);
		calls.signedIn("/friend/delete", calls::delete);
		calls.signedIn("/group/rename", calls::renameGroup);
		calls.signedIn("/group/add", calls::addGroup);
		calls.signedIn("/group/delete", calls::deleteGroups);
		calls.signedIn("/group/sort", calls::sortGroups);
		calls.signedIn("/contact/list", calls::contacts);
		server.im.commands.put("addFriend", calls::addFriend);
		calls.chats = ChatCalls.register(server, calls);
		GroupMessageCalls.register(server, calls);
	}

	void signedIn(String path, UserCall call) {
		server.calls.put(path, params -> {
			JSONObject user = server.sessionUser(params);
			return user == null ? PortalServer.fail("未登录") : call.handle(user, params);
		});
	}

	private JSONArray all(String collection) throws JSONException {
		return server.store.getJSONArray(collection);
	}

	private JSONObject group(long ownerId, long groupId) throws JSONException {
		for (int i = 0; i < all("groups").length(); i++) {
			JSONObject group = all("groups").getJSONObject(i);
			if (group.getLong("ownerId") == ownerId && group.getLong("id") == groupId) {
				return group;
			}
		}
		return null;
	}

	JSONObject friendOf(long ownerId, long userId) throws JSONException {
		for (int i = 0; i < all("friends").length(); i++) {
			JSONObject friend = all("friends").getJSONObject(i);
			if (friend.getLong("ownerId") == ownerId && friend.getLong("userId") == userId) {
				return friend;
			}
		}
		return null;
	}

	/** Makes userId a friend of ownerId in the group, or moves the existing friend there. */
	JSONObject befriend(long ownerId, long userId, long groupId, String noteName) throws JSONException {
		JSONObject friend = friendOf(ownerId, userId);
		if (friend == null) {
			friend = new JSONObject().put("id", server.nextId("friends")).put("ownerId", ownerId).put("userId", userId);
			all("friends").put(friend);
		}
		friend.put("groupId", group(ownerId, groupId) == null ? DEFAULT_GROUP : groupId).put("noteName", noteName);
		changed(ownerId);
		return friend;
	}

	private void changed(long userId) throws JSONException {
		JSONObject user = server.findById("users", userId);
		user.put("friendVersion", user.getInt("friendVersion") + 1);
	}

	/** A friend as the app reads it: the friend row with the friend's user details. */
	JSONObject friendJson(JSONObject friend) throws JSONException {
		JSONObject user = server.findById("users", friend.getLong("userId"));
		return new JSONObject().put("id", friend.getLong("id")).put("userId", friend.getLong("userId"))
				.put("groupId", friend.getLong("groupId")).put("noteName", friend.getString("noteName"))
				.put("loginName", user.getString("loginName")).put("userName", user.getString("name"))
				.put("pinyin", user.getString("pinyin")).put("sex", user.getString("sex"))
				.put("mobilePhone", user.getString("mobilePhone")).put("telePhone", user.getString("telePhone"))
				.put("email", user.getString("email")).put("iconUrl", "").put("hasPhoto", "0");
	}

	private JSONObject list(JSONObject user, Map<String, String> params) throws JSONException {
		String version = String.valueOf(user.getInt("friendVersion"));
		if (version.equals(params.get("version"))) {
			return new JSONObject().put("result", "-1");
		}
		JSONArray groups = new JSONArray();
		for (int i = 0; i < all("groups").length(); i++) {
			JSONObject group = all("groups").getJSONObject(i);
			if (group.getLong("ownerId") != user.getLong("id")) {
				continue;
			}
			JSONArray friends = new JSONArray();
			for (int j = 0; j < all("friends").length(); j++) {
				JSONObject friend = all("friends").getJSONObject(j);
				if (friend.getLong("ownerId") == user.getLong("id") && friend.getLong("groupId") == group.getLong("id")) {
					friends.put(friendJson(friend));
				}
			}
			groups.put(new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name"))
					.put("sort", group.getInt("sort")).put("isSystem", group.getBoolean("isSystem") ? "1" : "0")
					.put("isBlackList", group.getBoolean("isBlackList") ? "1" : "0").put("friends", friends));
		}
		return PortalServer.ok(groups).put("version", version);
	}

	private JSONObject check(JSONObject user, Map<String, String> params) throws JSONException {
		JSONObject friend = friendOf(user.getLong("id"), Long.parseLong(params.get("userId")));
		return friend == null ? new JSONObject().put("result", "2") : PortalServer.ok(friendJson(friend));
	}

	private JSONObject move(JSONObject user, Map<String, String> params) throws JSONException {
		JSONObject move = new JSONObject(params.get("friendMove"));
		long groupId = move.getLong("groupId");
		if (group(user.getLong("id"), groupId) == null) {
			return PortalServer.fail("分组不存在");
		}
		JSONArray userIds = move.getJSONArray("userId");
		for (int i = 0; i < userIds.length(); i++) {
			JSONObject friend = friendOf(user.getLong("id"), userIds.getLong(i));
			if (friend != null) {
				friend.put("groupId", groupId);
			}
		}
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject moveFromBlacklist(JSONObject user, Map<String, String> params) throws JSONException {
		JSONObject friend = friendOf(user.getLong("id"), Long.parseLong(params.get("userId")));
		long groupId = Long.parseLong(params.get("groupId"));
		if (friend == null || friend.getLong("groupId") != BLACKLIST || group(user.getLong("id"), groupId) == null) {
			return PortalServer.fail("该人员不在黑名单中");
		}
		friend.put("groupId", groupId);
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject delete(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray userIds = new JSONObject(params.get("friendDelete")).getJSONArray("userId");
		for (int i = 0; i < userIds.length(); i++) {
			JSONObject friend = friendOf(user.getLong("id"), userIds.getLong(i));
			for (int j = 0; friend != null && j < all("friends").length(); j++) {
				if (all("friends").getJSONObject(j) == friend) {
					all("friends").remove(j);
				}
			}
		}
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject renameGroup(JSONObject user, Map<String, String> params) throws JSONException {
		JSONObject group = group(user.getLong("id"), Long.parseLong(params.get("groupId")));
		if (group == null) {
			return PortalServer.fail("分组不存在");
		}
		group.put("name", params.get("groupName"));
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject addGroup(JSONObject user, Map<String, String> params) throws JSONException {
		long id = 0;
		int sort = 0;
		for (int i = 0; i < all("groups").length(); i++) {
			JSONObject group = all("groups").getJSONObject(i);
			id = Math.max(id, group.getLong("id"));
			if (group.getLong("ownerId") == user.getLong("id")) {
				sort = Math.max(sort, group.getInt("sort") + 1);
			}
		}
		JSONObject group = new JSONObject().put("id", id + 1).put("ownerId", user.getLong("id"))
				.put("name", params.get("groupName")).put("sort", sort).put("isSystem", false).put("isBlackList", false);
		all("groups").put(group);
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject().put("id", id + 1).put("name", params.get("groupName")).put("sort", sort));
	}

	private JSONObject deleteGroups(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray ids = new JSONArray(params.get("groupIds"));
		for (int i = 0; i < ids.length(); i++) {
			JSONObject group = group(user.getLong("id"), ids.getLong(i));
			if (group == null || group.getBoolean("isSystem")) {
				return PortalServer.fail("分组不能删除");
			}
			for (int j = 0; j < all("friends").length(); j++) {
				JSONObject friend = all("friends").getJSONObject(j);
				if (friend.getLong("ownerId") == user.getLong("id") && friend.getLong("groupId") == ids.getLong(i)) {
					friend.put("groupId", DEFAULT_GROUP);
				}
			}
			for (int j = 0; j < all("groups").length(); j++) {
				if (all("groups").getJSONObject(j) == group) {
					all("groups").remove(j);
				}
			}
		}
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject sortGroups(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray adjust = new JSONArray(params.get("groupAdjust"));
		for (int i = 0; i < adjust.length(); i++) {
			JSONObject group = group(user.getLong("id"), adjust.getJSONObject(i).getLong("groupId"));
			if (group != null) {
				group.put("sort", adjust.getJSONObject(i).getInt("sort"));
			}
		}
		changed(user.getLong("id"));
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject contacts(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray depts = new JSONArray();
		for (int i = 0; i < all("departments").length(); i++) {
			JSONObject dept = all("departments").getJSONObject(i);
			depts.put(new JSONObject().put("id", dept.getLong("id")).put("name", dept.getString("name"))
					.put("parentDeptId", dept.getLong("parentDeptId")).put("hasPerm", "0"));
		}
		JSONArray users = new JSONArray();
		for (int i = 0; i < all("users").length(); i++) {
			JSONObject u = all("users").getJSONObject(i);
			users.put(new JSONObject().put("id", u.getLong("id")).put("userName", u.getString("name"))
					.put("loginName", u.getString("loginName")).put("pinyin", u.getString("pinyin"))
					.put("uxid", u.getString("uxid")).put("sex", u.getString("sex")).put("deptId", u.getLong("deptId"))
					.put("hasPhoto", "0").put("iconUrl", ""));
		}
		return PortalServer.ok(new JSONObject().put("users", users).put("depts", depts));
	}

	/**
	 * A request to the target, who has it in the new-friends box "b:1"; a target who accepts
	 * everyone becomes a friend at once (result "2" with the new friend).
	 */
	private JSONObject addFriend(JSONObject user, JSONObject params) throws JSONException {
		long targetId = Long.parseLong(params.getString("targetUserId").substring(2));
		JSONObject target = server.findById("users", targetId);
		if (target == null || targetId == user.getLong("id")) {
			return PortalServer.fail("notFoundUser");
		}
		JSONObject theirs = friendOf(targetId, user.getLong("id"));
		if (theirs != null && theirs.getLong("groupId") == BLACKLIST) {
			return PortalServer.fail("existfriendblacklist");
		}
		long groupId = params.optLong("categoryId", DEFAULT_GROUP);
		if (target.optBoolean("acceptAll")) {
			JSONObject mine = befriend(user.getLong("id"), targetId, groupId, params.optString("noteName"));
			if (theirs == null) {
				befriend(targetId, user.getLong("id"), DEFAULT_GROUP, "");
			}
			return new JSONObject().put("result", "2").put("data", friendJson(mine));
		}
		if (chats.pendingRequest(user.getLong("id"), targetId) != null) {
			return PortalServer.fail("redofriendrequest");
		}
		chats.friendVerify(user, target, "apply", user.getString("name") + "请求添加你为好友", params.optString("myReason"),
				String.valueOf(groupId), params.optString("noteName"));
		return new JSONObject().put("result", "1");
	}
}
