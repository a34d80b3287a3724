/*
 * Stand-in for the portal's message service ("/message", the call named by "method") and the IM
 * side's friend-request answers: messages between a user and a user or box ("b:1" holds friend
 * requests), kept in the PortalServer's store and pushed to the recipient's IM connection.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ChatCalls {

	private final PortalServer server;
	private final FriendCalls friends;

	private ChatCalls(PortalServer server, FriendCalls friends) {
		this.server = server;
		this.friends = friends;
	}

	static ChatCalls register(PortalServer server, FriendCalls friends) {
		ChatCalls calls = new ChatCalls(server, friends);
		server.calls.put("/message", calls::message);
		server.im.commands.put("acceptAddFriend", calls::acceptAddFriend);
		return calls;
	}

	private JSONArray chats() throws JSONException {
		return server.store.getJSONArray("chats");
	}

	private JSONObject message(Map<String, String> params) throws JSONException {
		if ("queryChatMessages".equals(params.get("method"))) {
			return queryChatMessages(params);
		}
		return PortalServer.fail("unknownmethod");
	}

	/** Stores a message and pushes it to the recipient. */
	JSONObject send(String from, String fromName, String to, String toName, JSONObject content) throws JSONException {
		long id = 100;
		for (int i = 0; i < chats().length(); i++) {
			id = Math.max(id, Long.parseLong(chats().getJSONObject(i).getString("id")));
		}
		JSONObject chat = new JSONObject().put("id", String.valueOf(id + 1)).put("from", from).put("fromName", fromName)
				.put("to", to).put("toName", toName).put("contentType", 0).put("timeStamp", System.currentTimeMillis())
				.put("content", content);
		chats().put(chat);
		if (to.startsWith("u:")) {
			server.im.push(Long.parseLong(to.substring(2)), messageJson(chat, to));
		}
		return chat;
	}

	/** A message as the app reads it, seen by the user "me". */
	private static JSONObject messageJson(JSONObject chat, String me) throws JSONException {
		return new JSONObject().put("messageId", chat.getString("id")).put("content", chat.getJSONObject("content").toString())
				.put("contentType", String.valueOf(chat.getInt("contentType"))).put("businessType", "null")
				.put("linkUrl", chat.optString("linkUrl")).put("appHandle", String.valueOf(chat.optInt("appHandle")))
				.put("isRecent", "1").put("inout", chat.getString("from").equals(me) ? "1" : "0")
				.put("fromUserId", chat.getString("from")).put("toUserId", chat.getString("to"))
				.put("fromName", chat.getString("fromName")).put("toUserName", chat.getString("toName"))
				.put("timeStamp", String.valueOf(chat.getLong("timeStamp")));
	}

	/** The newest messages between the two, older than the message "messageId" when it is given. */
	private JSONObject queryChatMessages(Map<String, String> params) throws JSONException {
		String owner = params.get("ownerId");
		String target = params.get("targetId");
		String me = owner.startsWith("u:") ? owner : target;
		long before = Long.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			if (chat.getString("id").equals(params.get("messageId"))) {
				before = chat.getLong("timeStamp");
			}
			if ((chat.getString("from").equals(owner) && chat.getString("to").equals(target))
					|| (chat.getString("from").equals(target) && chat.getString("to").equals(owner))) {
				found.add(chat);
			}
		}
		found.sort((a, b) -> Long.compare(b.optLong("timeStamp"), a.optLong("timeStamp")));
		JSONArray data = new JSONArray();
		int count = Integer.parseInt(params.get("count"));
		for (JSONObject chat : found) {
			if (chat.getLong("timeStamp") < before && data.length() < count) {
				data.put(messageJson(chat, me));
			}
		}
		return PortalServer.ok(data);
	}

	/** The user's pending request from the user, or null. */
	JSONObject pendingRequest(long fromUserId, long toUserId) throws JSONException {
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			JSONObject content = chat.getJSONObject("content");
			if (chat.getString("to").equals("u:" + toUserId) && content.optString("im_fromUserId").equals("u:" + fromUserId)
					&& content.optString("im_friendVerify_command").equals("apply")
					&& content.optString("im_friendVerify_state").equals("0")) {
				return chat;
			}
		}
		return null;
	}

	/** A friend-request message from the user, or of the user's answer, in the new-friends box. */
	JSONObject friendVerify(JSONObject from, JSONObject to, String command, String text, String myReason,
			String categoryId, String noteName) throws JSONException {
		JSONObject content = new JSONObject().put("text", text).put("im_version", 1).put("im_msgtype", "0")
				.put("im_readtype", "0").put("im_sysSubtype", "im_friendVerify").put("im_friendVerify_command", command)
				.put("im_friendVerify_state", "0").put("im_fromUserId", "u:" + from.getLong("id"))
				.put("im_fromUserName", from.getString("name")).put("im_myReason", myReason)
				.put("im_categoryId", categoryId).put("im_noteName", noteName);
		return send("b:1", "新朋友", "u:" + to.getLong("id"), to.getString("name"), content);
	}

	/**
	 * The user accepts a pending request: both become friends in the groups each chose, the request
	 * is marked accepted and the requester told.
	 */
	private JSONObject acceptAddFriend(JSONObject user, JSONObject params) throws JSONException {
		long requesterId = Long.parseLong(params.getString("targetUserId").substring(2));
		JSONObject request = pendingRequest(requesterId, user.getLong("id"));
		if (request == null || !request.getString("id").equals(params.optString("messageId"))) {
			return PortalServer.fail("该请求已处理");
		}
		JSONObject requester = server.findById("users", requesterId);
		JSONObject mine = friends.befriend(user.getLong("id"), requesterId, params.optLong("categoryId", -1),
				params.optString("noteName"));
		friends.befriend(requesterId, user.getLong("id"), params.optLong("targetCategoryId", -1),
				params.optString("targetNoteName"));
		request.getJSONObject("content").put("im_friendVerify_state", "1");
		friendVerify(user, requester, "agree", user.getString("name") + "已同意你的好友请求", "", "", "");
		return PortalServer.ok(friends.friendJson(mine));
	}
}
